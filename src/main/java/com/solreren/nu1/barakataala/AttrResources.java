package com.solreren.nu1.barakataala;

final class AttrResources {
    private AttrResources() {
    }

    static final class StyleableAttrs {
        /**
         * fit, heightRatio, parentId, widthRatio: aapt sorts them into that order.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private StyleableAttrs() {
        }
    }
}

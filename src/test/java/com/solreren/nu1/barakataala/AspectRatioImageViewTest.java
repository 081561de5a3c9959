/*
 * Checks how AspectRatioImageView measures a 100x50 drawable. With fit set to width, height or
 * both, the image keeps its 2:1 ratio inside the measure spec. With width and height ratios of an
 * ancestor found by parentId, the box comes from that ancestor's layout size minus the view's
 * padding. Views are built from an attribute set, as inflation would build them.
 */
package com.solreren.nu1.barakataala;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void measuresTheImageToTheFitAndTheAncestorRatio() {
        // An exact width of 300 with an unspecified height gives a height of 300 / 2 = 150.
        assertEquals("300x150", measure(view("width", false), makeMeasureSpec(300, EXACTLY), makeMeasureSpec(0, UNSPECIFIED)));
        // An exact height of 200 gives a width of 200 * 2 = 400.
        assertEquals("400x200", measure(view("height", false), makeMeasureSpec(0, UNSPECIFIED), makeMeasureSpec(200, EXACTLY)));
        // Within 300x300, the width limits first: 300 wide means 150 high.
        assertEquals("300x150", measure(view("width|height", false), makeMeasureSpec(300, EXACTLY), makeMeasureSpec(300, EXACTLY)));

        // Half of an ancestor 400 px wide and a quarter of its 300 px height, less 20 px of padding
        // each way, leave 180x55 px: the image fits the height.
        AspectRatioImageView inner = view("width|height", true);
        inner.setPadding(10, 10, 10, 10);
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.custom);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        parent.addView(inner);
        // Fitting 55 px of height gives a 110x55 image; adding 20 px of padding each way gives
        // 130x75, and the 1000 px exact specs play no part.
        assertEquals("130x75", measure(inner, makeMeasureSpec(1000, EXACTLY), makeMeasureSpec(1000, EXACTLY)));

        // Shown in a window where no ancestor has the id, the view keeps its own bounds.
        AspectRatioImageView shown = view("width|height", true);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(shown);
        // The result matches the plain 300x300 case above.
        assertEquals("300x150", measure(shown, makeMeasureSpec(300, EXACTLY), makeMeasureSpec(300, EXACTLY)));
    }

    /** The view as a layout would inflate it, showing a drawable of 100x50. */
    private static AspectRatioImageView view(String fit, boolean ofAncestor) {
        // The fit flags are passed in their string form, as a layout file would write them.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
        if (ofAncestor) {
            // The parentId names the id that the test ancestor is given.
            attrs.addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.25").addAttribute(R.attr.parentId, "@android:id/custom");
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(100);
        image.setIntrinsicHeight(50);
        view.setImageDrawable(image);
        return view;
    }

    /**
     * Returns the measured size as "WxH" so each assertion compares a single string.
     */
    private static String measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }
}

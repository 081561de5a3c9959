package com.solreren.nu1.barakataala;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@link ImageView} with additional xml attributes to
 * scale the image that it displays based on dimensions specified in its layout xml
 * or based on dimensions of an ancestor view with an id specified in the layout xml.
 * <p>
 *
 * In its simplest form, it scales the image to fit its width or height while maintaining
 * the same aspect ratio as the original image.  By specifying width ratios, it can scale
 * to fill less than the maximum available width.  By specifying height ratios, it can scale
 * to ensure that it displays images smaller than maximum available height.
 */
public class AspectRatioImageView extends ImageView
{
    /**
     * Bit 1 of the flags attribute; with matchHeight also set, the image is fitted inside both
     * bounds.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * View.NO_ID when the attribute is absent, which turns off the ancestor-based limit.
     */
    private final int parentViewId;
    /**
     * Fraction of the ancestor's width (or height, below); the default of 1.0 applies the
     * ancestor's full size.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // the fit attribute holds the scale flags: 1 = match width, 2 = match height
        matchWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        matchHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        final int lr_padding = getPaddingLeft() + getPaddingRight();
        final int tb_padding = getPaddingTop() + getPaddingBottom();

        // Available content size without padding; these two values only ever shrink below the
        // incoming spec sizes.
        double dim_w = MeasureSpec.getSize(widthMeasureSpec) - lr_padding;
        double dim_h = MeasureSpec.getSize(heightMeasureSpec) - tb_padding;
        if (parentViewId != View.NO_ID) {
            // With both ratios at 1.0 no ancestor lookup happens, even if an ancestor id is set.
            if (widthRatio != 1.0d || heightRatio != 1.0d) {
                // Stops at the first ancestor whose id matches, or at the window's root, which is
                // no View.
                for (ViewParent view_p = getParent(); view_p instanceof View; view_p = view_p.getParent()) {
                    View view = (View) view_p;
                    if (view.getId() == parentViewId) {
                        ViewGroup.LayoutParams vg_lp;
                        if ((vg_lp = view.getLayoutParams()) != null) {
                            // A positive layout width is an explicit size; MATCH_PARENT and
                            // WRAP_CONTENT are negative, so the measured width is used instead.
                            // Example: ancestor 400 px, widthRatio 0.5, padding 20 gives 180.
                            double ratio_width = ((vg_lp.width > 0 ? vg_lp.width : view.getMeasuredWidth()) * widthRatio) - lr_padding;
                            double ratio_height = (vg_lp.height > 0 ? (vg_lp.height * heightRatio) : (view.getMeasuredHeight() * heightRatio)) - tb_padding;
                            // The limit only shrinks the available size, and a non-positive limit
                            // is ignored.
                            dim_w = ratio_width > 0 && dim_w > ratio_width ? ratio_width : dim_w;
                            dim_h = ratio_height > 0 && dim_h > ratio_height ? ratio_height : dim_h;
                        }
                        break;
                    }
                }
            }
        }
        Drawable drawable;
        if ((drawable = getDrawable()) != null) {
            if (matchWidth && matchHeight) {
                final double d_w = drawable.getIntrinsicWidth();
                final double d_h = drawable.getIntrinsicHeight();
                // A drawable without an intrinsic size reports a non-positive value, so it falls
                // back to normal measuring instead of dividing by it.
                if (d_w > 0 && d_h > 0) {
                    final double ratio;
                    // Takes the tighter of the two scale factors so the image fits both bounds.
                    // Example: bounds 300x300, drawable 100x50 gives min(3, 6) = 3, so 300x150;
                    // adding 0.5 rounds to the nearest pixel.
                    ratio = Math.min(Math.abs(dim_w / d_w), Math.abs(dim_h / d_h));
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (d_w * ratio + 0.5) + lr_padding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (d_h * ratio + 0.5) + tb_padding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                final double d_w = drawable.getIntrinsicWidth();
                final double d_h = drawable.getIntrinsicHeight();
                if (d_w > 0) {
                    // Height follows the width: dim_w 300 with a 100x50 drawable gives 150 plus
                    // vertical padding. The width spec is passed on unchanged.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) ((dim_w * d_h / d_w) + 0.5) + tb_padding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                final double d_w = drawable.getIntrinsicWidth();
                final double d_h = drawable.getIntrinsicHeight();
                if (d_h > 0) {
                    // Width follows the height, mirroring the match-width case.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((dim_h * d_w / d_h) + 0.5) + lr_padding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

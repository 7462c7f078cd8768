/*
 * Sizes an image view so that its drawable keeps its aspect ratio. The constructor reads layout
 * attributes into final fields: which sides are constrained, an optional ancestor id and two
 * ratios. onMeasure uses these fields on every pass. It takes the offered space minus padding, may
 * shrink that space to a fraction of the named ancestor's size, and then derives the constrained
 * side or sides from the drawable's intrinsic size, forcing those sides to EXACTLY. If there is no
 * drawable, no constrained side or no positive intrinsic size, it measures as a plain ImageView.
 */
package com.mivorio.dev886230.app1021315;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that limits the size of the drawn image to keep the aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Set by bit 0x1 of the constrain attribute. When it is the only flag set, the available width
     * is taken as given and the height is derived from it.
     */
    private final boolean constrainWidth;
    /**
     * Set by bit 0x2. A constrain value of 3 sets both flags, and the image is then fitted inside
     * the available box.
     */
    private final boolean constrainHeight;
    /**
     * View.NO_ID means no enclosing view limits the size, and the ratio step is skipped.
     */
    private final int ratioViewId;
    /**
     * Fractions of the ancestor's width and height that the view may use, each defaulting to 1.0.
     * The ancestor step runs only when at least one of them differs from 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The array must be recycled once it has been read, as is done below.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        this.constrainWidth    = (a.getInt(R.styleable.AspectRatioImageView_constrain, 0x0) & 0x1) == 0x1;
        this.constrainHeight   = (a.getInt(R.styleable.AspectRatioImageView_constrain, 0x0) & 0x2) == 0x2;
        this.ratioViewId  = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
        this.widthRatio   = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio  = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int         widthMode  = MeasureSpec.getMode(widthMeasureSpec);
        int         heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int         max_width  = MeasureSpec.getSize(widthMeasureSpec);
        int max_height = MeasureSpec.getSize(heightMeasureSpec);

        double maxWidth = max_width;
        double maxHeight = max_height;

        int hor = getPaddingLeft() + getPaddingRight();
        int ver = getPaddingTop() + getPaddingBottom();

        // The space left for the image inside the padding. The ratios and the drawable scale
        // against this value, not the raw spec size.
        maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hor;
        maxHeight = MeasureSpec.getSize(heightMeasureSpec) - ver;

        // Limit the available size by the size of an enclosing view, scaled by the ratios
        if (ratioViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up the parents and uses only the first ancestor whose id matches. The walk
            // stops at the first parent that is not a View, such as a window's root.
            ViewParent     p = getParent();
            while (p instanceof View) {
                View v = (View)p;
                if (v.getId() == ratioViewId) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        int w = -1;
                        int h = -1;
                        // A positive layout size is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's measured size is used
                        // instead, which may still be 0 before its first pass and then sets no
                        // limit below.
                        if (lp.width > 0) {
                            w = lp.width;
                        } else {
                            w = v.getMeasuredWidth();
                        }
                        if (lp.height > 0) {
                            h = lp.height;
                        } else {
                            h = v.getMeasuredHeight();
                        }
                        // Example: an ancestor 1000 px wide with widthRatio 0.5 and 20 px of
                        // horizontal padding gives 480. This replaces maxWidth only if maxWidth
                        // was larger, and a result of 0 or less is ignored.
                        double new_width = w * widthRatio - hor;
                        double new_height = h * heightRatio - ver;
                        if (new_width > 0.0 && maxWidth > new_width) maxWidth = new_width;
                        if (new_height > 0.0 && maxHeight > new_height) maxHeight = new_height;
                    }
                    break;
                } else {
                    p = v.getParent();
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            double d_width = 0.0;
            double d_height = 0.0;

            // Fit inside the box: the smaller scale factor keeps both sides within bounds.
            // Example: maxWidth 300, maxHeight 400 and a 100 by 50 drawable give factors 3 and 8,
            // so the scale is 3 and the image is 300 by 150 before the padding is added back.
            if (constrainWidth && constrainHeight) {
                d_width = d.getIntrinsicWidth();
                d_height = d.getIntrinsicHeight();
                if (d_width > 0.0 && d_height > 0.0) {
                    double width_ratio = Math.abs(maxWidth / d_width);
                    double height_ratio = Math.abs(maxHeight / d_height);
                    double scale = Math.min(width_ratio, height_ratio);
                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    d_width = d_width * scale + 0.5;
                    d_height = d_height * scale + 0.5;
                    max_width = hor + (int)d_width;
                    max_height = ver + (int)d_height;
                    widthMode  = MeasureSpec.EXACTLY;
                    heightMode = MeasureSpec.EXACTLY;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (constrainWidth) {
                // Width only: the width spec passes through unchanged, and d_width is reused to
                // hold the derived height. Example: maxWidth 200 and a 100 by 50 drawable give a
                // height of 100.
                d_width = d.getIntrinsicWidth();
                if (d_width > 0.0) {
                    d_height = d.getIntrinsicHeight();
                    d_width = maxWidth * d_height / d_width + 0.5;
                    max_height = ver + (int)d_width;
                    heightMode = MeasureSpec.EXACTLY;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (constrainHeight) {
                // Height only, the mirror of the branch above: maxHeight 200 and a 100 by 50
                // drawable give a width of 400.
                d_height = d.getIntrinsicHeight();
                if (d_height > 0.0) {
                    d_width = d.getIntrinsicWidth();
                    d_width = maxHeight * d_width / d_height + 0.5;
                    max_width = hor + (int)d_width;
                    widthMode = MeasureSpec.EXACTLY;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Only the derived sides are forced to EXACTLY. Any other side keeps its original size and
        // mode for ImageView's own measuring.
        super.onMeasure(MeasureSpec.makeMeasureSpec(max_width, widthMode),
                        MeasureSpec.makeMeasureSpec(max_height, heightMode));
    }

}

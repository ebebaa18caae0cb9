/*
 * An ImageView that, while measuring, sizes itself so its drawable keeps its intrinsic
 * width-to-height shape within the room its measure specs allow. Attributes read once in the
 * constructor pick which side is derived. They can also name an ancestor whose size, scaled by the
 * ratios, narrows that room. onMeasure finds the room inside the padding, narrows it by that
 * ancestor, then hands exact specs to ImageView's own measuring, falling back to the original
 * specs when a needed size is missing or unbounded.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{

    /**
     * Used when inflating from layout XML; it passes 0, so no default style attribute is
     * consulted.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }


    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // aspectAdjust is a bit set: bit 1 adjusts width and bit 2 adjusts height. The ratios
        // default to 1 and the reference view id defaults to -1.
        TypedArray attributesArray = context.obtainStyledAttributes(
            attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Both flags come from the same value: 3 sets both, 1 or 2 sets one, and 0 leaves the view
        // measuring like a plain ImageView.
        adjustWidth  = (attributesArray.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1;
        adjustHeight = (attributesArray.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2;

        referenceViewId = attributesArray.getResourceId(R.styleable.AspectRatioImageView_aspectReferenceView, -1);

        widthRatio  = attributesArray.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1f);
        heightRatio = attributesArray.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1f);

        attributesArray.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int
            widthMode        = MeasureSpec.getMode(widthMeasureSpec),
            heightMode       = MeasureSpec.getMode(heightMeasureSpec),
            widthSize        = MeasureSpec.getSize(widthMeasureSpec),
            heightSize       = MeasureSpec.getSize(heightMeasureSpec),

            paddingHoriz = getPaddingLeft() + getPaddingRight(),
            paddingVert  = getPaddingTop() + getPaddingBottom();

        // Space left inside the padding. This becomes negative when the padding exceeds the spec
        // size. An UNSPECIFIED side, as in a scroll container, sets no limit.
        double
            maxWidth  = widthMode  == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSize  - paddingHoriz,
            maxHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSize - paddingVert;

        double  calculatedMaxWidth = maxWidth,
            calculatedMaxHeight = maxHeight;


        // A reference view takes effect only when at least one ratio differs from 1; with both at
        // 1 its size is ignored.
        if (referenceViewId != -1 && ! (widthRatio == 1f && heightRatio == 1f))
        {
            // The search starts at the direct parent and climbs, so the reference must be an
            // ancestor; a sibling with that id is never found.
            View refView = (View) getParent();

            boolean foundView = false;

            while (refView != null && ! foundView)
            {
                if (refView.getId() == referenceViewId)
                {
                    // The nearest matching ancestor wins; if its layout params are null the loop
                    // still ends and no limit is applied.
                    foundView = true;


                    ViewGroup.LayoutParams layoutParams = refView.getLayoutParams();

                    if (layoutParams != null)
                    {
                        // A positive layout width is a fixed pixel size, while MATCH_PARENT,
                        // WRAP_CONTENT and 0 fall back to the measured width. Example: fixed width
                        // 400, widthRatio 0.5 and padding 20 give 400 * 0.5 - 20 = 180.
                        if (layoutParams.width > 0)
                            calculatedMaxWidth = (layoutParams.width * widthRatio) - paddingHoriz;
                        else
                            calculatedMaxWidth = (refView.getMeasuredWidth() * widthRatio) - paddingHoriz;


                        if (layoutParams.height > 0)
                            calculatedMaxHeight = (layoutParams.height * heightRatio) - paddingVert;
                        else
                            calculatedMaxHeight = (refView.getMeasuredHeight() * heightRatio) - paddingVert;


                        // Only a positive, smaller limit applies, so an ancestor still measured as
                        // 0 gives a negative result and leaves the room unchanged.
                        if (calculatedMaxHeight > 0d && maxHeight > calculatedMaxHeight)
                            maxHeight = calculatedMaxHeight;

                        if (calculatedMaxWidth > 0d && maxWidth > calculatedMaxWidth)
                            maxWidth = calculatedMaxWidth;
                    }
                }
                else
                {
                    // Reaching a parent that is not a View ends the search with no limit.
                    if (refView.getParent() instanceof View)
                        refView = (View) refView.getParent();

                    else
                        refView = null;
                }
            }
        }


        Drawable imageDrawable = getDrawable();

        if (imageDrawable != null)
        {
            // Fits inside both limits: a 200x100 image in 300x300 room gives ratios 1.5 and 3, and
            // the smaller, 1.5, yields 300x150 plus padding, both EXACTLY.
            if (adjustWidth && adjustHeight)
            {
                double  imageWidth  = (double) imageDrawable.getIntrinsicWidth(),
                        imageHeight = (double) imageDrawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so measuring falls back to the
                // default, as it does when neither side has a limit.
                if (imageWidth <= 0d || imageHeight <= 0d || Double.isInfinite(Math.min(maxWidth, maxHeight)))
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                else
                {
                    // If only one side is unbounded, min picks the finite ratio, so one bounded
                    // side is enough.
                    double  maxWidthRatio  = Math.abs(maxWidth  / imageWidth),
                                maxHeightRatio = Math.abs(maxHeight / imageHeight),

                                minRatio = Math.min(maxWidthRatio, maxHeightRatio);


                    // Adding 0.5 before the int cast rounds to the nearest pixel, so 150.4 becomes
                    // 150 and 150.6 becomes 151.
                    super.onMeasure(

                        MeasureSpec.makeMeasureSpec((int) ((imageWidth * minRatio) + 0.5) + paddingHoriz, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) ((imageHeight * minRatio) + 0.5) + paddingVert, MeasureSpec.EXACTLY)
                    );
                }
            }

            else if (adjustWidth)
            {
                double  imageWidth  = (double) imageDrawable.getIntrinsicWidth(),
                        imageHeight = (double) imageDrawable.getIntrinsicHeight();

                // Width flag alone keeps the incoming width spec and derives the height from the
                // available width. Example: 300 wide for a 200x100 image gives 300 * 100 / 200 =
                // 150, plus vertical padding.
                if (imageWidth <= 0d || Double.isInfinite(maxWidth))
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                else
                {
                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int) (((maxWidth * imageHeight) / imageWidth) + 0.5) + paddingVert, MeasureSpec.EXACTLY)
                    );
                }
            }

            else if (adjustHeight)
            {
                double  imageWidth  = (double) imageDrawable.getIntrinsicWidth(),
                    imageHeight = (double) imageDrawable.getIntrinsicHeight();

                // Height flag alone mirrors that case: 150 high for a 200x100 image gives a width
                // of 300 plus horizontal padding.
                if (imageHeight <= 0d || Double.isInfinite(maxHeight))
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                else
                {
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) (((maxHeight * imageWidth) / imageHeight) + 0.5) + paddingHoriz, MeasureSpec.EXACTLY),
                        heightMeasureSpec
                    );
                }
            }

            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }


    private final boolean adjustWidth;
    private final boolean adjustHeight;

    private final double widthRatio, heightRatio;

    private final int referenceViewId;

}

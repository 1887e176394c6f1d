/*
 * An ImageView whose size can follow its drawable's shape. Depending on a mode attribute, the
 * height follows the width, the width follows the height, or both shrink so the drawable fits
 * inside. The size can first be capped to a fraction of a chosen ancestor's size. The constructor
 * reads the attributes once into final fields. onMeasure works on the content box (the size minus
 * padding), applies the ancestor cap, then hands exact sizes to ImageView's own measuring. With no
 * drawable, or an intrinsic size that is not positive, the incoming specs go to super unchanged.
 */
package com.veldetro.boobamusique;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  private final boolean useWidthRatio;
  private final boolean useHeightRatio;
  /**
   * Resource id of the ancestor whose size caps this view.
   */
  private final int parentId;
  /**
   * Fraction of the ancestor's width, or height for heightRatio, allowed as this view's size; 1.0
   * on both ratios turns the cap off.
   */
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    // Passes a defStyle of 0, so no default style attribute is applied; only the XML attributes
    // and the theme supply values.
    this(context, attrs, 0);
  }
  
  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

    // aspectMode is a bit set. Bit 1 derives the height from the width, bit 2 derives the width
    // from the height, and both fit the drawable inside. The default 0 keeps plain ImageView
    // measuring.
    useWidthRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
    useHeightRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
    // View.NO_ID means no ancestor cap.
    parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
    widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

    // The TypedArray goes back to the pool here, so all attribute values must be read above this
    // line.
    typedArray.recycle();
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    final int paddingWidth = getPaddingLeft() + getPaddingRight();
    final int paddingHeight = getPaddingTop() + getPaddingBottom();

    // Works in content-box pixels: a 300px width spec with 10px left and right padding gives 280.
    double measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
    double measuredHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

    // Limit the size to a fraction of the ancestor view with the configured id.
    if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
      // The walk ends at the window root, whose parent is not a View.
      View parent = getParent() instanceof View ? (View)getParent() : null;
      
      while (parent != null) {
        if (parent.getId() == parentId) {
          ViewGroup.LayoutParams params = parent.getLayoutParams();
          
          if (params != null) {
            // An explicit positive layout size is used as is. MATCH_PARENT or WRAP_CONTENT fall
            // back to the ancestor's last measured size, which can be 0; the cap then comes out
            // negative and is skipped below.
            double parentWidth = params.width > 0 ? params.width : parent.getMeasuredWidth();
            double parentHeight = params.height > 0 ? params.height : parent.getMeasuredHeight();
            
            // Example: ancestor 600px wide, widthRatio 0.5 and 20px of horizontal padding give a
            // cap of 280.
            double calculatedMaxWidth = parentWidth * widthRatio - paddingWidth;
            double calculatedMaxHeight = parentHeight * heightRatio - paddingHeight;
            
            if (calculatedMaxWidth > 0 && measuredWidth > calculatedMaxWidth)
              measuredWidth = calculatedMaxWidth;
            
            if (calculatedMaxHeight > 0 && measuredHeight > calculatedMaxHeight)
              measuredHeight = calculatedMaxHeight;
          }
          
          // Only the nearest ancestor with the id is used, even when it has no layout params.
          break;
        }
        
        parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
      }
    }

    Drawable d = getDrawable();

    if (d != null) {
      if (useWidthRatio && useHeightRatio) {
        double w = d.getIntrinsicWidth();
        double h = d.getIntrinsicHeight();

        if (w > 0 && h > 0) {
          double widthScale = Math.abs(measuredWidth / w);
          double heightScale = Math.abs(measuredHeight / h);
          // The smaller scale keeps the whole drawable inside the box. For a 280x400 box and a
          // 100x50 drawable the scales are 2.8 and 8; 2.8 gives 280x140 before padding is added
          // back.
          double ratio = Math.min(widthScale, heightScale);
          w *= ratio;
          h *= ratio;

          // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
          measuredWidth = (int)(w + 0.5) + paddingWidth;
          measuredHeight = (int)(h + 0.5) + paddingHeight;
          
          super.onMeasure(MeasureSpec.makeMeasureSpec((int)measuredWidth, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec((int)measuredHeight, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (useWidthRatio) {
        double w = d.getIntrinsicWidth();

        if (w > 0) {
          // Example: a 280px content width and a 100x50 drawable give 140 plus the vertical
          // padding. The width spec passes through unchanged.
          measuredHeight = (int)(measuredWidth * d.getIntrinsicHeight() / w + 0.5) + paddingHeight;

          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)measuredHeight, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (useHeightRatio) {
        double h = d.getIntrinsicHeight();

        if (h > 0) {
          // Mirror of the width-driven case: the width is the content height times the drawable's
          // width-to-height ratio, plus horizontal padding.
          measuredWidth = (int)(measuredHeight * d.getIntrinsicWidth() / h + 0.5) + paddingWidth;

          super.onMeasure(MeasureSpec.makeMeasureSpec((int)measuredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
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

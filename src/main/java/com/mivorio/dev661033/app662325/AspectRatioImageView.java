package com.mivorio.dev661033.app662325;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Resizes to the drawable's aspect ratio along the dimensions chosen by the match attribute,
 * optionally capped by a ratio-scaled size of a named ancestor.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // Bit 1 matches the width, bit 2 matches the height.
        final int matchDimensions = a.getInt(0, 0);
        // A value of 3 sets both flags, which picks the fit-inside branch in onMeasure; 0 leaves
        // the default ImageView measuring.
        matchWidth = (matchDimensions & 1) == 1;
        matchHeight = (matchDimensions & 2) == 2;
        
        // -1 means no ancestor id was given, and the ancestor cap is skipped.
        parentId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);
        
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    	final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    	final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    	final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    	
    	final int paddingWidth = getPaddingLeft() + getPaddingRight();
    	final int paddingHeight = getPaddingTop() + getPaddingBottom();
    	
    	// Sizes are worked out without padding; padding is added back only when building the
    	// EXACTLY specs passed to super.
    	double width = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
	    double height = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

	    // Locate the ancestor with id parentId and limit the size to its ratio-scaled size.
	    if (this.parentId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
	    	ViewParent view = getParent();
		    while(view instanceof View) {
		    	View v = (View) view;
		    	if (v.getId() == this.parentId) {
		    		// Found ancestor
		    		android.view.ViewGroup.LayoutParams params = v.getLayoutParams();
		    		if (params != null) {
		    			double parentWidth;
		    			double parentHeight;
		    			
		    			// A fixed layout size wins over the measured size. MATCH_PARENT and
		    			// WRAP_CONTENT are negative, so they fall back to the last measured size.
		    			// Example: width 400, ratio 0.5, padding 20 gives a cap of 180.
		    			if (params.width > 0)
		    				parentWidth = params.width * this.widthRatio - paddingWidth;
		    			else
		    				parentWidth = v.getMeasuredWidth() * this.widthRatio - paddingWidth;
		    			
		    			if (params.height > 0)
		    				parentHeight = params.height * this.heightRatio - paddingHeight;
		    			else
		    				parentHeight = v.getMeasuredHeight() * this.heightRatio - paddingHeight;
		    			
		    			// A cap of zero or less is ignored, so an ancestor that has not been
		    			// measured yet cannot shrink this view to nothing.
		    			if (parentWidth > 0 && width > parentWidth)
		    				width = parentWidth;
		    			if (parentHeight > 0 && height > parentHeight)
		    				height = parentHeight;
		    		}

		    		// Only the nearest ancestor with the id counts; the walk stops there even when
		    		// it has no layout params.
		    		break;
		    	}
		    	
		    	view = v.getParent();
		    }
	    }
	    
    		Drawable d = getDrawable();
    		if(null != d) {
		    	if(matchWidth && matchHeight) {
		    		double di_width = d.getIntrinsicWidth();
		    		double di_height = d.getIntrinsicHeight();
		    		// This a special behavior where we want the drawable to take as much area as possible, without exceeding the width and height.
		    		if(di_width > 0 && di_height > 0 && (widthMode != MeasureSpec.UNSPECIFIED || heightMode != MeasureSpec.UNSPECIFIED)) {
		    			// The smaller scale keeps both sides inside the bounds. Example: 300x300
		    			// space and a 600x400 drawable give a ratio of 0.5, so the result is
		    			// 300x200.
		    			double ratio;
		    			if (heightMode == MeasureSpec.UNSPECIFIED)
		    				ratio = Math.abs(width / di_width);
		    			else if (widthMode == MeasureSpec.UNSPECIFIED)
		    				ratio = Math.abs(height / di_height);
		    			else
		    				ratio = Math.min(Math.abs(width / di_width), Math.abs(height / di_height));
		    			width = (int)(ratio * di_width + 0.5);
		    			height = (int)(ratio * di_height + 0.5);
		    			super.onMeasure(MeasureSpec.makeMeasureSpec((int)width + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)height + paddingHeight, MeasureSpec.EXACTLY));
		    		} else {
		    			// Do the default behavior.
		    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    		}
		    	} else if (matchWidth) {
		    		int di_width = d.getIntrinsicWidth();
		    		if (di_width > 0) {
		    			// The width spec is passed through unless the ancestor cap narrowed it, and
		    			// the height follows the ratio. Example: width 200 and a 100x50 drawable give height 100.
		    			height = (int)(0.5 + width * d.getIntrinsicHeight() / di_width);
		    			super.onMeasure(width < widthSize - paddingWidth ? MeasureSpec.makeMeasureSpec((int) width + paddingWidth, MeasureSpec.EXACTLY) : widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) height + paddingHeight, MeasureSpec.EXACTLY));
		    		} else {
		    			// Do the default behavior.
		    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    		}
		    	} else if (matchHeight) {
		    		int di_height = d.getIntrinsicHeight();
		    		if (di_height > 0) {
		    			// Mirror of the width case: the height spec is kept unless the ancestor cap
		    			// narrowed it, and the width is derived from the height.
		    			width = (int)(0.5 + height * d.getIntrinsicWidth() / di_height);
		    			super.onMeasure(MeasureSpec.makeMeasureSpec(((int) width + paddingWidth), MeasureSpec.EXACTLY), height < heightSize - paddingHeight ? MeasureSpec.makeMeasureSpec((int) height + paddingHeight, MeasureSpec.EXACTLY) : heightMeasureSpec);
		    		} else {
		    			// Do the default behavior.
		    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    		}
		    	} else {
		    		// No match properties. Do the default behavior.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    	}
    		} else {
    			// No drawable. Do the default behavior.
    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		}
    }
}

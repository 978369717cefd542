package com.branevo.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * On older platforms ViewFlipper's onDetachedFromWindow throws IllegalArgumentException. This
 * catches it there and stops flipping.
 */
public class ViewFlipperFixed extends ViewFlipper {

	public ViewFlipperFixed(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		}
		catch(IllegalArgumentException ex) {
			stopFlipping();
		}
	}
}

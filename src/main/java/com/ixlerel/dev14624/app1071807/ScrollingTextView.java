/*
 * A TextView that always reports itself focused and passes on only focus gains, so marquee text
 * keeps scrolling even after real focus moves elsewhere.
 */
package com.ixlerel.dev14624.app1071807;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context, AttributeSet attribute, int defStyle) {
		super(context, attribute, defStyle);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context) {
		super(context);
	}

	@Override
	public boolean isFocused() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
	                              Rect previouslyFocusedRect) {
		// Losses of view or window focus are dropped rather than passed to TextView, in line with
		// isFocused always returning true.
		if(focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		if(focused) {
			super.onWindowFocusChanged(focused);
		}
	}
}

/*
 * A CheckBoxPreference that binds like its parent and then switches its title view out of
 * single-line mode.
 */
package com.ixlerel.dev14624.app1071807;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		
		// let long titles wrap onto several lines
		TextView titleView = (TextView) holder.findViewById(android.R.id.title);
		// findViewById returns null when the bound layout has no view with this id; the preference
		// then keeps its parent's look.
		if (titleView != null) {
			titleView.setSingleLine(false);
		}
	}

}

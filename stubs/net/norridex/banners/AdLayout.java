package net.norridex.banners;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stand-in for the maker's ad banner view: an empty layout that shows no ad.
 */
public class AdLayout extends LinearLayout {

	public AdLayout(Context context) {
		super(context);
	}

	public AdLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

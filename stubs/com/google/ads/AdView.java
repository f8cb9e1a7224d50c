/*
 * Stand-in for the old AdMob SDK's AdView, which no registry serves: an empty view that the layout
 * inflates and that shows no ad. Having no children, it takes no room under wrap_content.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Takes the request and loads nothing: this stand-in serves no ads. */
	public void loadAd(AdRequest adRequest) {
	}
}

/*
 * Listens to the slide that takes the external page out of view: the progress bar is hidden as the
 * slide starts, and the external view is emptied once it ends.
 */
package com.branevo.app;

import android.view.View;
import android.view.animation.Animation;

class ExternalPageAnimationListener implements Animation.AnimationListener {
	
	final MainActivity activity;
	
	ExternalPageAnimationListener(MainActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override public void onAnimationEnd(Animation anim) {
		activity.externalWebView.loadUrl("about:blank");
	}
	
	@Override public void onAnimationRepeat(Animation anim) {}
	
	@Override public void onAnimationStart(Animation anim) {
		activity.progressBar.setVisibility(View.GONE);						
	}
}

package com.branevo.app;

import android.view.View;
import android.view.animation.Animation;

/**
 * Shows progress as the main page slides out and the external page starts loading.
 * ExternalWebViewClient.onPageFinished hides it again.
 */
class MainPageAnimationListener implements Animation.AnimationListener {
	
	final MainActivity activity;
	
	MainPageAnimationListener(MainActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override public void onAnimationEnd(Animation anim) {}
	
	@Override public void onAnimationRepeat(Animation anim) {}
	
	@Override public void onAnimationStart(Animation anim) {
		activity.progressBar.setVisibility(View.VISIBLE);
	}
}

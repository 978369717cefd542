package com.branevo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startLoadsHome() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView main = (WebView) activity.findViewById(R.id.main_web_view);
		assertEquals(activity.getString(R.string.current_country_url), shadowOf(main).getLastLoadedUrl());
	}
}

/*
 * Checks MainActivity from the outside. Before each test, start() builds a fresh activity, and the
 * test then feeds URLs to the WebView clients, clicks menu items, dispatches back keys or drives
 * the life cycle through the controller. It reads the results from shadows of the two WebViews,
 * the flipper, the progress bar, shared preferences, toasts, dialogs and started intents. Tests
 * that need the external page call openExternal first, because the external WebView can be null
 * before then, as savedExternalUrlOnlyWhileExternalIsInFront shows.
 */
package com.branevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ActionMenuView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/**
 * Starts MainActivity as Android does and drives each job through the clients, menu, keys and
 * life cycle that the activity itself sets up. The app's package is instrumented so that its
 * System.currentTimeMillis reads Robolectric's clock, which the back-key tests step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.branevo.app")
public class MainActivityTest {

	/**
	 * Loaded into the main view in several tests, and also the Referer value expected on links
	 * followed from the main page.
	 */
	static final String HOME = "http://branevo.com/";
	/**
	 * A URL off the site, so following it from the main page routes it to the external view.
	 */
	static final String PAGE = "http://example.org/a";

	/**
	 * Kept so that saved() and pauseAndResume can drive the life cycle of the activity built in
	 * start().
	 */
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void start() {
		// setup() takes the activity through create, start and resume before each test.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	ShadowWebView main() {
		return shadowOf(activity.mainWebView);
	}

	ShadowWebView external() {
		return shadowOf(activity.externalWebView);
	}

	boolean follow(WebView view, String url) {
		// Returns the client's own answer, which is true when the activity loads the link itself
		// rather than leaving it to the WebView.
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	void openExternal(String url) {
		// Expected to load the URL in the external view and flip to it, because the URL is off the
		// site.
		follow(activity.mainWebView, url);
	}

	boolean mainInFront() {
		// Child 0 of the flipper is taken to be the main page, and any other child means the
		// external page is in front.
		return activity.viewFlipper.getDisplayedChild() == 0;
	}

	boolean upShown() {
		// A nonzero masked bit means the Up arrow is shown.
		return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	/** The menu that the action bar holds once the window has rebuilt it. */
	Menu menu() {
		// Pending main-looper work runs first, so the menu reflects the latest page switch rather
		// than an earlier one.
		shadowOf(Looper.getMainLooper()).idle();
		return menuView(activity.getWindow().getDecorView()).getMenu();
	}

	static ActionMenuView menuView(View view) {
		// Depth-first search that returns the first ActionMenuView found, or null if the tree has
		// none.
		if (view instanceof ActionMenuView) return (ActionMenuView) view;
		// Because the instanceof check is in the loop condition, leaf views run zero iterations,
		// and the cast is only reached on a ViewGroup.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ActionMenuView found = menuView(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	boolean click(int id) {
		// Returns whether the activity handled the item; setHomeWithoutPageDoesNothing relies on
		// this being false.
		return shadowOf(activity).clickMenuItem(id);
	}

	void key(int repeat, int flags, int action) {
		// Times, meta state, device and scan code are all zero, so only the repeat count, flags
		// and action vary between calls.
		activity.dispatchKeyEvent(new KeyEvent(0, 0, action, KeyEvent.KEYCODE_BACK, repeat, 0, 0, 0, flags));
	}

	void back() {
		// A full press is a down event followed by an up event, as a real key would send.
		key(0, 0, KeyEvent.ACTION_DOWN);
		key(0, 0, KeyEvent.ACTION_UP);
	}

	/** Runs an animation from start to end, as drawing would. */
	static void step(Animation animation) {
		// The first call fixes the start time at 0 and fires the start callback. The second, 10
		// seconds later, is meant to lie past the duration, so the end callback fires too.
		animation.getTransformation(0, new Transformation());
		animation.getTransformation(10000, new Transformation());
	}

	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// The dialog passes button clicks through a message on the main looper, so idling is what
		// runs the listener.
		shadowOf(Looper.getMainLooper()).idle();
	}

	SharedPreferences preferences() {
		// Same file name and mode that the activity's stored settings are read from.
		return activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
	}

	Intent started() {
		// Takes the next started intent off Robolectric's queue, or returns null if nothing was
		// started.
		return shadowOf(activity).getNextStartedActivity();
	}

	int visibility() {
		return activity.progressBar.getVisibility();
	}

	// 1. Start

	@Test
	public void startLoadsHome() {
		// Compared with the resource string, since no home is stored yet.
		assertEquals(activity.getString(R.string.current_country_url), main().getLastLoadedUrl());
	}

	@Test
	public void startLoadsStoredHomeAndHidesBar() {
		// commit() writes before the second activity is built, so its creation sees both values.
		preferences().edit().putString("home", "http://us.branevo.com").putBoolean("hide_bar", true).commit();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("http://us.branevo.com", main().getLastLoadedUrl());
		assertFalse(activity.getSupportActionBar().isShowing());
	}

	// 2. Restore

	Bundle saved() {
		Bundle bundle = new Bundle();
		// Saves the state of the activity from start(). The new activity is then restored from
		// that bundle, and activity now points to it, so main() and external() read the restored
		// views.
		controller.saveInstanceState(bundle);
		activity = Robolectric.buildActivity(MainActivity.class).setup(bundle).get();
		return bundle;
	}

	@Test
	public void restoreReloadsBothPages() {
		activity.mainWebView.loadUrl("http://us.branevo.com/a");
		// The external page is in front when the state is saved, so the restored activity is
		// expected to reload it and keep it in front.
		openExternal(PAGE);
		saved();
		assertEquals("http://us.branevo.com/a", main().getLastLoadedUrl());
		assertEquals(PAGE, external().getLastLoadedUrl());
		assertFalse(mainInFront());
	}

	@Test
	public void savedExternalUrlOnlyWhileExternalIsInFront() {
		openExternal(PAGE);
		// Going back first means nothing external is saved, and the restored activity builds no
		// external WebView.
		back();
		assertNull(saved().getString("lastExternalUrl"));
		assertNull(activity.externalWebView);
		assertTrue(mainInFront());
	}

	// 3. Links on the main page

	@Test
	public void mainLinks() {
		// A link on the site stays in the main view, is handled by the client, and carries HOME as
		// Referer.
		assertTrue(follow(activity.mainWebView, "http://us.branevo.com/b"));
		assertEquals("http://us.branevo.com/b", main().getLastLoadedUrl());
		assertEquals(HOME, main().getLastAdditionalHttpHeaders().get("Referer"));
		assertTrue(mainInFront());

		// Loading HOME first fixes the Referer expected on the external link.
		activity.mainWebView.loadUrl(HOME);
		assertTrue(follow(activity.mainWebView, "https://example.org/c"));
		assertEquals("https://example.org/c", external().getLastLoadedUrl());
		assertEquals(HOME, external().getLastAdditionalHttpHeaders().get("Referer"));
		assertFalse(mainInFront());

		// A non-web scheme is handed to another app through ACTION_VIEW, and the main view keeps
		// its last URL.
		follow(activity.mainWebView, "mailto:a@b.c");
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("mailto:a@b.c", intent.getDataString());
		assertEquals(HOME, main().getLastLoadedUrl());
	}

	@Test
	public void siteHosts() {
		// Host matching covers subdomains and ignores case, as the mixed-case third entry checks.
		String[] own = { "http://branevo.com/x", "http://news.branevo.com/x", "http://NEWS.Branevo.COM/x" };
		for (String url : own) {
			follow(activity.mainWebView, url);
			assertEquals(url, main().getLastLoadedUrl());
		}
		// A host that only ends in the site name, and a URL with no host at all, both go to the
		// external view.
		for (String url : new String[] { "http://xbranevo.com/x", "https:x" }) {
			follow(activity.mainWebView, url);
			assertEquals(url, external().getLastLoadedUrl());
		}
	}

	// 4. Links on the external page

	@Test
	public void externalLinks() {
		openExternal(PAGE);
		// A link inside the external page stays there, and the page it came from is sent as
		// Referer.
		assertTrue(follow(activity.externalWebView, "http://example.org/b"));
		assertEquals("http://example.org/b", external().getLastLoadedUrl());
		assertEquals(PAGE, external().getLastAdditionalHttpHeaders().get("Referer"));

		// A tel link leaves the external page, starts another app and brings the main page back to
		// front.
		follow(activity.externalWebView, "tel:123");
		assertEquals("tel:123", started().getDataString());
		assertTrue(mainInFront());
	}

	@Test
	public void externalWebViewBuiltOnceAndRefererOnlyWhenGiven() {
		// Both a null and an empty referer yield no headers, and the second load reuses the first
		// WebView, so the container keeps one child.
		activity.loadExternalUrl(PAGE, null);
		WebView first = activity.externalWebView;
		assertTrue(external().getLastAdditionalHttpHeaders().isEmpty());
		activity.loadExternalUrl("http://example.org/b", "");
		assertSame(first, activity.externalWebView);
		assertTrue(external().getLastAdditionalHttpHeaders().isEmpty());
		assertEquals(1, activity.externalContainer.getChildCount());
	}

	// 5. New windows

	@Test
	public void newWindowGetsFreshExternalWebView() {
		openExternal(PAGE);
		WebView old = activity.externalWebView;
		// Going back first puts the main page in front before the new window is requested.
		back();
		WebView.WebViewTransport transport = activity.mainWebView.new WebViewTransport();
		Message message = Message.obtain(new Handler(Looper.getMainLooper()));
		message.obj = transport;
		// The transport travels in message.obj; the client is expected to fill it with a new
		// external WebView that replaces the old one without adding a second child.
		assertTrue(main().getWebChromeClient().onCreateWindow(activity.mainWebView, false, true, message));
		assertNotSame(old, activity.externalWebView);
		assertSame(activity.externalWebView, transport.getWebView());
		assertEquals(1, activity.externalContainer.getChildCount());
		assertTrue(external().getWebViewClient() instanceof ExternalWebViewClient);
		assertFalse(mainInFront());
	}

	// 6. Page switching

	@Test
	public void pageSwitching() {
		// Setting GONE first means VISIBLE after stepping can only come from the out animation's
		// start listener.
		activity.progressBar.setVisibility(View.GONE);
		openExternal(PAGE);
		assertFalse(mainInFront());
		assertTrue(upShown());
		assertNotNull(menu().findItem(R.id.share_page));
		assertNull(menu().findItem(R.id.select_country));
		step(activity.viewFlipper.getOutAnimation());
		assertEquals(View.VISIBLE, visibility());

		back();
		assertTrue(mainInFront());
		assertFalse(upShown());
		assertNotNull(menu().findItem(R.id.select_country));
		assertNull(menu().findItem(R.id.share_page));
		// On the way back the bar stays GONE, and the external view is cleared to about:blank.
		step(activity.viewFlipper.getOutAnimation());
		assertEquals(View.GONE, visibility());
		assertEquals("about:blank", external().getLastLoadedUrl());
	}

	@Test
	public void repeatedSwitchKeepsPage() {
		// Asking twice for the same page must not flip past it.
		activity.setMainShowing(false);
		activity.setMainShowing(false);
		assertFalse(mainInFront());
	}

	// 7. Back key

	@Test
	public void backOnMain() {
		// The clock jumps a day ahead so the first press falls far outside the three-second window
		// from any earlier time.
		ShadowSystemClock.advanceBy(Duration.ofDays(1));
		main().setCanGoBack(true);
		back();
		assertEquals(1, main().getGoBackInvocations());

		// With no history left, the first press only shows a toast, and the second press closes
		// the activity.
		main().setCanGoBack(false);
		back();
		assertEquals(activity.getString(R.string.press_back_key_one_more_time_to_close), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backClosesOnlyWithinThreeSeconds() {
		ShadowSystemClock.advanceBy(Duration.ofDays(1));
		back();
		// A gap of exactly 3000 ms is too late, but that press restarts the window, so a press
		// 2999 ms later closes the activity.
		ShadowSystemClock.advanceBy(Duration.ofMillis(3000));
		back();
		assertFalse(activity.isFinishing());
		ShadowSystemClock.advanceBy(Duration.ofMillis(2999));
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backOnExternal() {
		openExternal(PAGE);
		// While the external page has history, back steps within it, and without history back
		// returns to the main page.
		external().setCanGoBack(true);
		back();
		assertEquals(1, external().getGoBackInvocations());
		assertFalse(mainInFront());

		external().setCanGoBack(false);
		back();
		assertTrue(mainInFront());
	}

	// 8. Long press of back

	@Test
	public void longPressBackShowsBar() {
		// The bar is hidden first, then a plain down and a long-press repeat follow; idling for a
		// second runs anything posted, after which the bar is shown and the stored flag is false.
		click(R.id.hide_bar);
		key(0, 0, KeyEvent.ACTION_DOWN);
		key(1, KeyEvent.FLAG_LONG_PRESS, KeyEvent.ACTION_DOWN);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(preferences().getBoolean("hide_bar", true));
		assertTrue(activity.getSupportActionBar().isShowing());
	}

	// 9 to 16. Menu and Up arrow

	@Test
	public void selectCountry() {
		activity.mainWebView.loadUrl("http://us.branevo.com/");
		// Expected to load the country-choice URL whatever page is current.
		click(R.id.select_country);
		assertEquals(activity.getString(R.string.http_branevo_com), main().getLastLoadedUrl());
	}

	@Test
	public void setCurrentCountryAsHome() {
		// Only scheme and host are stored, so the path /news/1 is dropped; the bare HOME URL is
		// stored too, but with the not-selected toast.
		activity.mainWebView.loadUrl("http://us.branevo.com/news/1");
		click(R.id.set_current_country_as_home);
		assertEquals("http://us.branevo.com", preferences().getString("home", null));
		assertEquals(activity.getString(R.string.home_country_is_set), ShadowToast.getTextOfLatestToast());

		activity.mainWebView.loadUrl(HOME);
		click(R.id.set_current_country_as_home);
		assertEquals("http://branevo.com", preferences().getString("home", null));
		assertEquals(activity.getString(R.string.home_country_not_selected), ShadowToast.getTextOfLatestToast());

		activity.mainWebView.loadUrl("http://us.branevo.com");
		click(R.id.set_current_country_as_home);
		assertEquals("http://us.branevo.com", preferences().getString("home", null));
	}

	@Test
	public void setHomeWithoutPageDoesNothing() {
		// With no current URL the item is reported unhandled and no home key is written.
		activity.mainWebView.loadUrl(null);
		assertFalse(click(R.id.set_current_country_as_home));
		assertFalse(preferences().contains("home"));
	}

	@Test
	public void hideBar() {
		click(R.id.hide_bar);
		assertFalse(activity.getSupportActionBar().isShowing());
		assertTrue(preferences().getBoolean("hide_bar", false));
		assertEquals(activity.getString(R.string.bar_is_hidden), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void infoOpensInfoActivity() {
		click(R.id.info);
		Intent intent = started();
		assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
		// The first child of the content view is expected to be a TextView showing info_text.
		TextView text = (TextView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(info.getString(R.string.info_text), text.getText().toString());
	}

	@Test
	public void refreshReloadsPageInFront() {
		// Setting GONE first proves that refresh shows the bar. Refresh reloads only the view in
		// front, so the main view's count stays at one extra reload after the switch.
		activity.progressBar.setVisibility(View.GONE);
		int reloads = main().getReloadInvocations();
		click(R.id.refresh);
		assertEquals(reloads + 1, main().getReloadInvocations());
		assertEquals(View.VISIBLE, visibility());

		openExternal(PAGE);
		activity.progressBar.setVisibility(View.GONE);
		click(R.id.refresh);
		assertEquals(1, external().getReloadInvocations());
		assertEquals(reloads + 1, main().getReloadInvocations());
		assertEquals(View.VISIBLE, visibility());
	}

	@Test
	public void withoutExternalPageRefreshAndOpenDoNothing() {
		// Neither the browser item nor refresh does anything while no external WebView exists,
		// even with the external page in front.
		click(R.id.open_in_browser);
		assertNull(started());
		activity.setMainShowing(false);
		activity.progressBar.setVisibility(View.GONE);
		click(R.id.refresh);
		assertEquals(View.GONE, visibility());
	}

	@Test
	public void openInBrowser() {
		openExternal(PAGE);
		click(R.id.open_in_browser);
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(PAGE, intent.getDataString());
	}

	@Test
	public void sharePage() {
		openExternal(PAGE);
		click(R.id.share_page);
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(activity.getString(R.string.share_page_using), chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps a SEND intent that carries the page title as subject and its URL as
		// text.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(activity.externalWebView.getTitle(), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(PAGE, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void upArrowReturnsToMain() {
		openExternal(PAGE);
		// The Up arrow arrives as the android.R.id.home menu item.
		click(android.R.id.home);
		assertTrue(mainInFront());
	}

	// 17 to 19. WebView callbacks

	@Test
	public void jsAlertsConfirmWithOk() {
		openExternal(PAGE);
		for (WebView view : new WebView[] { activity.mainWebView, activity.externalWebView }) {
			// An array so the lambda can record the result passed back when OK is pressed.
			final boolean[] confirmed = { false };
			JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
			assertTrue(shadowOf(view).getWebChromeClient().onJsAlert(view, PAGE, "hello", result));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("hello", shadowOf(dialog).getMessage());
			// The alert is not cancelable and shows a single OK button, so pressing OK is the only
			// way to confirm it.
			assertFalse(shadowOf(dialog).isCancelable());
			assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
			press(dialog, AlertDialog.BUTTON_POSITIVE);
			assertTrue(confirmed[0]);
		}
	}

	@Test
	public void loadProgress() {
		openExternal(PAGE);
		// The window's horizontal progress bar, looked up by its platform id; 45 percent is
		// expected as 4500 because that bar's range runs to 10000.
		ProgressBar bar = (ProgressBar) activity.getWindow().getDecorView()
				.findViewById(activity.getResources().getIdentifier("progress_horizontal", "id", "android"));
		for (WebView view : new WebView[] { activity.mainWebView, activity.externalWebView }) {
			WebChromeClient chrome = shadowOf(view).getWebChromeClient();
			chrome.onProgressChanged(view, 45);
			assertEquals(4500, bar.getProgress());
			// Reset to 0 so the next view starts clean.
			chrome.onProgressChanged(view, 0);

			// Setting VISIBLE first means GONE can only come from the page-finished callback.
			activity.progressBar.setVisibility(View.VISIBLE);
			shadowOf(view).getWebViewClient().onPageFinished(view, PAGE);
			assertEquals(View.GONE, visibility());
		}
	}

	AlertDialog loadError(WebView view, String url) {
		// Uses the older callback that takes an error code, a description and a failing URL.
		shadowOf(view).getWebViewClient().onReceivedError(view, -2, "failed", url);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void loadErrorsOfferRetryAndExit() {
		openExternal(PAGE);
		for (WebView view : new WebView[] { activity.mainWebView, activity.externalWebView }) {
			AlertDialog dialog = loadError(view, PAGE);
			assertEquals(activity.getString(R.string.failed_retrieving_news_data), shadowOf(dialog).getMessage());
			// Setting GONE first shows that retry both reloads the failed view and shows the bar
			// again.
			activity.progressBar.setVisibility(View.GONE);
			int reloads = shadowOf(view).getReloadInvocations();
			press(dialog, AlertDialog.BUTTON_POSITIVE);
			assertEquals(reloads + 1, shadowOf(view).getReloadInvocations());
			assertEquals(View.VISIBLE, visibility());

			press(loadError(view, PAGE), AlertDialog.BUTTON_NEGATIVE);
			assertTrue(activity.isFinishing());
			// Cleared so the exit check on the next view starts from a running activity.
			shadowOf(activity).resetIsFinishing();
		}
	}

	@Test
	public void externalErrorOnOtherSchemeStepsBack() {
		openExternal(PAGE);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		external().setCanGoBack(true);
		// For a URL that is not web, no new dialog appears, so the latest dialog is unchanged and
		// the external view steps back instead.
		assertSame(before, loadError(activity.externalWebView, "intent://x"));
		assertEquals(1, external().getGoBackInvocations());
		assertFalse(mainInFront());

		external().setCanGoBack(false);
		// Without history the same error returns to the main page.
		loadError(activity.externalWebView, "intent://x");
		assertTrue(mainInFront());
	}

	// 20. Pause and resume

	@Test
	public void pauseAndResume() {
		openExternal(PAGE);
		int reloads = main().getReloadInvocations();
		// Pause must reach both WebViews, and resume reloads each one once.
		controller.pause();
		assertTrue(main().wasOnPauseCalled());
		assertTrue(external().wasOnPauseCalled());
		controller.resume();
		assertEquals(reloads + 1, main().getReloadInvocations());
		assertEquals(1, external().getReloadInvocations());
	}
}

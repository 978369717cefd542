/*
 * Chrome callbacks for the main web view. A new-window request from the main page gets a newly
 * built external view, which replaces any previous one and is returned through the message's
 * transport. Alerts become modal dialogs, and load progress feeds the action bar indicator.
 */
package com.branevo.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Message;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class MainChromeClient extends WebChromeClient {
		
	final MainActivity activity;

	public MainChromeClient(MainActivity activity) {
		super();
		this.activity = activity;
	}
	
	/**
	 * Handles new-window requests from the main page, which allows multiple windows. Destroys any
	 * external WebView and replaces it with a fresh one set up like loadExternalUrl's, then hands
	 * it back through the transport.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {		
		// Detaches the old view from its container before destroying it, so the container ends up
		// holding just the new view.
		activity.externalContainer.removeAllViews();
		if (activity.externalWebView!=null) activity.externalWebView.destroy();
		activity.externalWebView = new WebView(activity);		
	    activity.externalWebView.setWebChromeClient(new ExternalChromeClient(activity));
	    activity.externalWebView.setWebViewClient(new ExternalWebViewClient(activity));
	    activity.externalWebView.setScrollbarFadingEnabled(true);
	
	    WebSettings webSettings = activity.externalWebView.getSettings();
	
	    webSettings.setJavaScriptEnabled(true);
	    webSettings.setRenderPriority(RenderPriority.HIGH);
	    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
	    webSettings.setSupportZoom(true);
	    webSettings.setBuiltInZoomControls(true);
	    webSettings.setSupportMultipleWindows(false);
	    webSettings.setUserAgentString(webSettings.getUserAgentString() + " NWApp_GooglePlayStore");

	    activity.externalWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	    activity.externalContainer.addView(activity.externalWebView);

        // Flips to the external page before handing the view over; this does nothing if that page
        // already shows.
        activity.setMainShowing(false);
        // The obj of a create-window message is a WebViewTransport; setting the view on it and
        // sending the message makes the WebView load the new window into that view.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        
        transport.setWebView(activity.externalWebView);
        resultMsg.sendToTarget();

        // True tells the WebView that a window was supplied.
        return true;
    }	

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		// Not cancelable, so the alert stays pending until OK confirms it.
		new AlertDialog.Builder(activity)
	    	.setMessage(message)
        	.setPositiveButton(android.R.string.ok, new MainJsConfirmListener(this, result))
        	.setCancelable(false)
        	.create()
        	.show();
		
		return true;
    }

	
	@Override
    public void onProgressChanged(WebView view, int progress) {
		// Maps 0–100 onto 0–PROGRESS_END, multiplying first so integer division keeps the value;
		// e.g. 45 becomes 4500 when PROGRESS_END is 10000.
		activity.setSupportProgress(progress * Window.PROGRESS_END / 100);		
    }
}

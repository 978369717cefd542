/*
 * Routes links for the main web view and decides what stays on the main page. Non-web schemes go
 * to another app. branevo.com and its subdomains load in place with the current page as Referer,
 * and other web links open on the external page through loadExternalUrl. Any load error offers a
 * retry or exit dialog, and finished loads hide the progress bar.
 */
package com.branevo.app;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainWebViewClient extends WebViewClient {
	
	final MainActivity activity;	

	public MainWebViewClient(MainActivity activity) {
		super();
		this.activity = activity;
	}	
	
	@Override 
	public void onPageFinished(WebView view, String url) {
		activity.progressBar.setVisibility(View.GONE);
	}
	
	@Override 
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		
		// Any exception from building or showing the dialog is ignored, so the default error
		// handling still runs.
		try {
			 AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
			 dialog.setMessage( R.string.failed_retrieving_news_data )
	    	   .setPositiveButton( R.string.retry, new MainRetryListener(this) )
	    	   .setNegativeButton( R.string.exit, new MainExitListener(this) )
	    	   .create()
	    	   .show();
	    }
	    catch (Exception exctr) {
	    }
		
		super.onReceivedError(view, errorCode, description, failingUrl);    
	}
	
	@TargetApi(8)
	@Override 
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		// A prefix test: "http:" and "https:" both count as web, while e.g. "tel:123" is handed to
		// another app and the main page stays where it is.
		if ( url.indexOf("http")!=0 ) {
			
			// start alternative app activity for external schemes other than http and https 
			
			try {			
				Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				activity.startActivity(viewIntent);
			}
			catch(Exception ex) {			
			}
		}
		
		else if ( isBranevoHost(Uri.parse(url).getHost()) ) {
			
			Map<String, String> headers = new HashMap<String, String>();
			
			// The page being left becomes the Referer for the in-place load.
			headers.put("Referer", activity.mainWebView.getUrl());

	        try {
	    	    activity.mainWebView.loadUrl(url, headers);
	        }
	        catch(NoSuchMethodError err) { // loadUrl with HTTP headers needs API 8
	        	// Plain load without headers on platforms that lack the header overload.
	        	activity.mainWebView.loadUrl(url);
	        }		 
			
		}
		else {
			
			String referer = activity.mainWebView.getUrl();			
			 		       
			activity.loadExternalUrl(url, referer);
		}
		
		// Always true: each branch handles the URL, so the view must not load it itself.
		return true;
	}	
	
	/**
	 * Case-insensitive, matching the exact domain or any subdomain. "xbranevo.com" fails because
	 * the dot is required. A null host goes to the external page.
	 */
	private static boolean isBranevoHost(String host) {
		if ( host==null ) return false;
		String lowerHost = host.toLowerCase(Locale.US);
		return lowerHost.equals("branevo.com") || lowerHost.endsWith(".branevo.com");
	}
}

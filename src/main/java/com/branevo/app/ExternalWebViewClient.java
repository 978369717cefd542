/*
 * Handles navigation in the external web view. Links with http or https schemes load in the same
 * view through MainActivity.loadExternalUrl. Other schemes go to another app, and the activity
 * returns to the main page. On a load error the view either steps back or offers a retry/exit
 * dialog.
 */
package com.branevo.app;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ExternalWebViewClient extends WebViewClient {
	
	final MainActivity activity;	

	public ExternalWebViewClient(MainActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override 
	public void onPageFinished(WebView view, String url) {		
		// Hides the bar that retry and refresh show.
		activity.progressBar.setVisibility(View.GONE);
	}
	
	@Override 
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		
		if ( failingUrl.indexOf("http")!=0 ) {
			if ( view.canGoBack() == true ) view.goBack();
			else activity.setMainShowing(true);
		}
		else {
		    try {
		    	 AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		    	 dialog.setMessage( R.string.failed_retrieving_news_data )
		    	   .setPositiveButton( R.string.retry, new ExternalRetryListener(this) )
		    	   .setNegativeButton( R.string.exit, new ExternalExitListener(this) )
		    	   .create()
		    	   .show();
		    }
		    catch (Exception exctr) {
		    }
			
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
	
	@TargetApi(8)
	@Override 
	public boolean shouldOverrideUrlLoading(WebView view, String url) {	
		
		if ( url.indexOf("http")!=0 ) {
			
			// start alternative app activity for external schemes other than http and https 
			
			try {			
				Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				activity.startActivity(viewIntent);
			}
			catch(Exception ex) {			
			}			
			
			activity.setMainShowing(true);
		}
		else {
			
			// The page being left becomes the Referer; a null or empty value means no header is
			// sent.
			String referer = activity.externalWebView!=null ? activity.externalWebView.getUrl() : null;			
			 		       
			activity.loadExternalUrl(url, referer);
		}
		
		// Always true, since every branch handles the URL itself and the view must not load it
		// again.
		return true;
	}	
}

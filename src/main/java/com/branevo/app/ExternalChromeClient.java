/*
 * Chrome callbacks for the external web view: page alerts become modal dialogs, and load progress
 * drives the action bar progress indicator.
 */
package com.branevo.app;

import android.app.AlertDialog;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class ExternalChromeClient extends WebChromeClient {
	
	final MainActivity activity;	

	public ExternalChromeClient(MainActivity activity) {
		super();
		this.activity = activity;
	}	
	
	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		// Not cancelable, so the page's alert stays pending until OK confirms it through the
		// listener.
		new AlertDialog.Builder(activity)
	    	.setMessage(message)
        	.setPositiveButton(android.R.string.ok, new ExternalJsConfirmListener(this, result))
        	.setCancelable(false)
        	.create()
        	.show();
		return true;
    }
	
	@Override
    public void onProgressChanged(WebView view, int progress) {
		// Maps 0–100 onto 0–PROGRESS_END, multiplying before dividing so integer division doesn't
		// truncate to zero.
		activity.setSupportProgress(progress * Window.PROGRESS_END / 100);
		
    }
}

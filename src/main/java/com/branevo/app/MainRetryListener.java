/*
 * Retry button of the main page's load-error dialog: shows the progress bar and reloads the main
 * web view.
 */
package com.branevo.app;

import android.content.DialogInterface;
import android.view.View;

class MainRetryListener implements DialogInterface.OnClickListener
{
	final MainWebViewClient mainClient;
	
	MainRetryListener(MainWebViewClient mainClient) {
		this.mainClient = mainClient;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		mainClient.activity.progressBar.setVisibility(View.VISIBLE);
		mainClient.activity.mainWebView.reload();
	}
}

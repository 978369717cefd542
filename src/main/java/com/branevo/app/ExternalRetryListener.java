/*
 * Retry button of the external page's load-error dialog: shows the progress bar and reloads the
 * external view, and does nothing if that view was never created.
 */
package com.branevo.app;

import android.content.DialogInterface;
import android.view.View;

class ExternalRetryListener implements DialogInterface.OnClickListener
{
	final ExternalWebViewClient externalClient;
	
	ExternalRetryListener(ExternalWebViewClient externalClient) {
		this.externalClient = externalClient;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (externalClient.activity.externalWebView!=null) {
			externalClient.activity.progressBar.setVisibility(View.VISIBLE);
			externalClient.activity.externalWebView.reload();
		}
	}
}

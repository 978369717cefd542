/*
 * Exit button of the main page's load-error dialog: clicking it finishes the activity reached
 * through the main web view client.
 */
package com.branevo.app;

import android.content.DialogInterface;

class MainExitListener implements DialogInterface.OnClickListener
{
	final MainWebViewClient mainClient;
	
	MainExitListener(MainWebViewClient mainClient) {
		this.mainClient = mainClient;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		mainClient.activity.finish();
	}
}

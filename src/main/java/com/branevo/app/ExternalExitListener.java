/*
 * Exit button of the external page's load-error dialog: clicking it finishes the activity held by
 * the external web view client.
 */
package com.branevo.app;

import android.content.DialogInterface;

class ExternalExitListener implements DialogInterface.OnClickListener
{
	final ExternalWebViewClient externalClient;
	
	ExternalExitListener(ExternalWebViewClient externalClient) {
		this.externalClient = externalClient;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		externalClient.activity.finish();
	}
}

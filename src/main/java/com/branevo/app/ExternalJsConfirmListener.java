/*
 * OK handler for the external page's alert dialog; confirming the held JsResult lets the page's
 * waiting script continue.
 */
package com.branevo.app;

import android.content.DialogInterface;
import android.webkit.JsResult;

class ExternalJsConfirmListener implements DialogInterface.OnClickListener {
	final ExternalChromeClient chromeClient;	
	
    private final JsResult result;
    ExternalJsConfirmListener(ExternalChromeClient chromeClient, JsResult result) {
        this.chromeClient = chromeClient;
        this.result = result;
    }
	
    public void onClick(DialogInterface dialog, int which) {
        result.confirm();
    }
}

/*
 * OK handler for the main page's alert dialog; confirming the held JsResult lets the waiting
 * script continue.
 */
package com.branevo.app;

import android.content.DialogInterface;
import android.webkit.JsResult;

class MainJsConfirmListener implements DialogInterface.OnClickListener {
	final MainChromeClient chromeClient;	
	
    private final JsResult result;
    MainJsConfirmListener(MainChromeClient chromeClient, JsResult result) {
        this.chromeClient = chromeClient;
        this.result = result;
    }
	
    public void onClick(DialogInterface dialog, int which) {
        result.confirm();
    }
}

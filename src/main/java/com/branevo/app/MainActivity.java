/*
 * Hosts two web views, a main page and an external page, and slides between them with a view
 * flipper; mainShowing records which one is visible and picks the options menu. The main view's
 * client decides which links stay in it and which go through loadExternalUrl. That method builds
 * the external view on first use and flips to it. Back, the up button or leaving a non-web link
 * flip back through setMainShowing. Preferences named "Preferences" hold the home URL and whether
 * the action bar is hidden, and the saved state restores both pages' URLs.
 */
package com.branevo.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends SherlockActivity {

	FrameLayout rootLayout;
	
	/**
	 * Flipped forward to show the external page and back to show the main page; only
	 * setMainShowing moves it.
	 */
	ViewFlipperFixed viewFlipper;
	LinearLayout mainContainer;
	
	WebView mainWebView;
	
	LinearLayout externalContainer;
	
	/**
	 * Null until loadExternalUrl or MainChromeClient.onCreateWindow creates it.
	 */
	WebView externalWebView;
	
	/**
	 * Shown by retry and refresh, and hidden by the web view clients when a page finishes.
	 */
	ProgressBar progressBar;	
	
	SharedPreferences preferences;
	
	/**
	 * Loaded in onCreate; the left pair slides to the external page and the right pair slides back
	 * to the main page.
	 */
	Animation slideLeftIn, slideLeftOut, slideRightIn, slideRightOut;
	
	/**
	 * Time of the last back press on the main page with no history; it starts at zero, so the
	 * first press only warns.
	 */
	long lastBackPressMillis;
	
	/**
	 * True while the main page is visible; setMainShowing flips the view only when this value
	 * changes.
	 */
	boolean mainShowing = true;
	
    
    
    /**
     * Returns the host saved by the set-home menu item, or the current_country_url resource when
     * nothing is saved or reading fails.
     */
    public String getHomeUrl() {
    	
    	String home = "";
    	
    	try {
    		home = getSharedPreferences("Preferences", Context.MODE_PRIVATE).getString("home", "");
    	}
    	catch(Exception ex) {
    	}
    	
    	if ( home.length()==0 ) home = getString(R.string.current_country_url);
    	
    	return home;    	
    }


    @TargetApi(8)
    @SuppressLint("SetJavaScriptEnabled")
	public void loadExternalUrl(String url, String referer) { 
    	
       	// Built once and reused, so later calls only load a new URL into the same view.
       	if (externalWebView==null) {
    	
		    externalWebView = new WebView(this);
	        
	        externalWebView.setWebChromeClient(new ExternalChromeClient(this));
		    
		    externalWebView.setWebViewClient(new ExternalWebViewClient(this));

		    externalWebView.setScrollbarFadingEnabled(true);
		
		    WebSettings webSettings = externalWebView.getSettings();
		
		    webSettings.setJavaScriptEnabled(true);
		    webSettings.setRenderPriority(RenderPriority.HIGH);
		    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		    webSettings.setSupportZoom(true);
		    webSettings.setBuiltInZoomControls(true);
		    webSettings.setSupportMultipleWindows(false);
		    webSettings.setUserAgentString(webSettings.getUserAgentString() + " NWApp_GooglePlayStore");
	
		    externalWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		    
		    // Added to the container only when created; later loads reuse the view already placed
		    // there.
		    externalContainer.addView(externalWebView);
	    }
		    
	    
	    Map<String, String> headers = new HashMap<String, String>();
		
		// A Referer header is sent only for a non-empty referer; e.g. none is sent when restoring
		// from saved state, which passes null.
		if ( (referer!=null) && (referer.length()>0) ) 
			headers.put("Referer", referer);
		
        try {
    	    externalWebView.loadUrl(url, headers);
        }
        catch(NoSuchMethodError err) { // loadUrl with HTTP headers needs API 8
        	// Falls back to a plain load without the Referer on platforms that lack the header
        	// overload.
        	externalWebView.loadUrl(url);
        }

        // Flips to the external page after the load starts; this does nothing if that page is
        // already showing.
        setMainShowing(false);        
    }
    
    
    /**
     * Slides the flipper only when the requested page differs from the current one, so repeated
     * calls don't step it twice. Showing the main page slides right and hides the up button;
     * showing the external page slides left and shows it. The menu is then invalidated so
     * onPrepareOptionsMenu inflates the menu for the new page.
     */
    public void setMainShowing(boolean isShowing) {  
    	if ( this.mainShowing != isShowing ) { 
    		this.mainShowing = isShowing;
    		if ( this.mainShowing ) {

    			viewFlipper.setInAnimation(slideRightIn);
    			viewFlipper.setOutAnimation(slideRightOut);
    		    viewFlipper.showPrevious(); 
    				
    			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    		}
    		else {
    			viewFlipper.setInAnimation(slideLeftIn);
    			viewFlipper.setOutAnimation(slideLeftOut);
    			viewFlipper.showNext();    				

    			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    		}
    		
    		supportInvalidateOptionsMenu();
    	}    
    }
    
    
    @Override
    public void  onBackPressed() {
       // On the external page, back walks that page's history and then returns to main; on the
       // main page it walks main's history before the exit check.
       if ( this.mainShowing ) {
	        if ( mainWebView.canGoBack() ) mainWebView.goBack();
	        else {
	            // a second press of the back button within 3 seconds finishes the activity
	            long curTimeMillis = System.currentTimeMillis();
	            
	            // E.g. a press at 10000 ms stores that time; a second press at 12000 ms is before
	            // 13000 and exits, while one at 14000 only re-arms the warning.
	            if ( curTimeMillis < lastBackPressMillis+3000 ) {
	            	super.onBackPressed();
	            	finish();
	            }
	            else {
	            	lastBackPressMillis = curTimeMillis;	            	
	            	Toast.makeText(this, R.string.press_back_key_one_more_time_to_close, Toast.LENGTH_SHORT).show();
	            }
	        }
       }
       else {
    		if ( ( externalWebView!=null ) && ( externalWebView.canGoBack() ) ) externalWebView.goBack();     		
    		else setMainShowing(true);
       }
    }


    @SuppressLint("SetJavaScriptEnabled")
	@TargetApi(11)
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // shows page loading progress in the action bar
        requestWindowFeature((long) Window.FEATURE_PROGRESS);
        
        // Comes after requestWindowFeature, because window features can't be requested once the
        // content is set.
        setContentView(R.layout.main);

        rootLayout = (FrameLayout) findViewById(R.id.root);
        viewFlipper = (ViewFlipperFixed) findViewById(R.id.viewFlipper);
        mainContainer = (LinearLayout) findViewById(R.id.main_container);
        mainWebView = (WebView) findViewById(R.id.main_web_view);
        externalContainer = (LinearLayout) findViewById(R.id.external_container);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        
        slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
        slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
        slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
        slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);     
        // Each outgoing slide gets a listener: leaving the main page runs
        // MainPageAnimationListener, and returning to it runs ExternalPageAnimationListener, which
        // blanks the external view.
        slideLeftOut.setAnimationListener(new MainPageAnimationListener(this));
        slideRightOut.setAnimationListener(new ExternalPageAnimationListener(this));

        

        // MainWebViewClient routes links between the two pages; MainChromeClient handles alerts,
        // progress and new windows.
        mainWebView.setWebChromeClient(new MainChromeClient(this));

        mainWebView.setWebViewClient(new MainWebViewClient(this));

        mainWebView.setScrollbarFadingEnabled(true);
        
	    WebSettings webSettings = mainWebView.getSettings();

	    webSettings.setJavaScriptEnabled(true);
	    webSettings.setRenderPriority(RenderPriority.HIGH);
	    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
	    webSettings.setSaveFormData(true);
	    webSettings.setSavePassword(true);
	    webSettings.setSupportZoom(true);
	    webSettings.setBuiltInZoomControls(true);
	    // Multiple windows are on only for the main view, which lets window-opening requests reach
	    // MainChromeClient.onCreateWindow.
	    webSettings.setSupportMultipleWindows(true);
	    webSettings.setUserAgentString(webSettings.getUserAgentString() + " NWApp_GooglePlayStore");

	    try {
	    	webSettings.setEnableSmoothTransition(true);
	    }
	    catch(NoSuchMethodError err) { // not available on older platforms
	    }
	    
	    try {
	    	webSettings.setDisplayZoomControls(false);
	    }
	    catch(NoSuchMethodError err) { // not available on older platforms
	    }
	    
	    try {
	    	webSettings.setPluginState(PluginState.ON_DEMAND);
	    }
	    catch(NoSuchMethodError err) { // not available on older platforms
	    }
	    catch(NoClassDefFoundError err) { // not available on older platforms
	    }

	    
        preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
	    
	    try {
		    boolean barHidden = preferences.getBoolean("hide_bar", false);

		    // Re-applies the hidden bar chosen through the hide_bar menu item; a long back press
		    // brings the bar back.
		    if (barHidden) getSupportActionBar().hide();
	    }
	    catch(Exception exctr) {
	    }
		    
	    // A non-empty saved state restores the main URL and, if the external page was showing,
	    // reopens it without a referer; otherwise the home URL loads.
	    if ( (savedInstanceState!=null) && (!savedInstanceState.isEmpty()) ) {
	        mainWebView.loadUrl(savedInstanceState.getString("lastUrl"));
	        String lastExternalUrl = savedInstanceState.getString("lastExternalUrl");
	        if ( (lastExternalUrl!=null) && (lastExternalUrl.length()>0) ) loadExternalUrl(lastExternalUrl, null);
	    }
	    else
	        mainWebView.loadUrl(getHomeUrl());
    }
    
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    
    /**
     * Tracks the back key so that a long press of it is reported.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_BACK){
            event.startTracking();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    
    
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long back press brings back a hidden action bar and clears hide_bar, so the bar also
        // stays visible on the next launch.
        switch(keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	
    		ActionBar actionBar = getSupportActionBar();
    		
        	if ( !actionBar.isShowing() ) {
        		
        		actionBar.show();
				
				try {
			    	SharedPreferences.Editor editor = getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
			        editor.putBoolean("hide_bar", false);
		            editor.commit();
				}
				catch(Exception exctr) {
				}
        	}
        	
        	return true;
        default:
        	return super.onKeyLongPress(keyCode, event);
        }
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
    	
    	// False only when the current URL is unknown or the item is none of those handled below.
    	boolean result = true;
    	
        switch (menuItem.getItemId()) {
	    	case R.id.select_country :
	    		if ( mainWebView!=null ) mainWebView.loadUrl(getString(R.string.http_branevo_com));
	    		break;
	    	case R.id.set_current_country_as_home :
	    		
	    		String currentUrl = mainWebView.getUrl();
	    		
	    		if ( currentUrl==null ) {
	    			result = false;
	    			break;
	    		}
	    		
	    		int pos = currentUrl.indexOf('/', currentUrl.indexOf("//")+2); // finding position of URI's '/' that goes after host name, if any
	    		
	    		// With no path, the whole URL is already the host part.
	    		String hostUrl = pos==-1 ? currentUrl : currentUrl.substring(0, pos);
	    		
	    		if ( hostUrl.length()>0 ) {
	    		    try {
	    		    	SharedPreferences.Editor editor = getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
	    		        editor.putString("home", hostUrl);
	    	            editor.commit();
	    		        
	    		        // A host containing "//branevo.com" warns that no home country was chosen;
	    		        // any other host is reported as set.
	    		        if ( hostUrl.indexOf("//branevo.com")!=-1 ) 
	    		        	Toast.makeText(this, R.string.home_country_not_selected, Toast.LENGTH_LONG).show();
	    		        else
	    		        	Toast.makeText(this, R.string.home_country_is_set, Toast.LENGTH_LONG).show();
	    		    }
	    		    catch(Exception exctr) {
	    		    }
	    		}
	    		break;
	    	case R.id.hide_bar :
	    		
	    		// Hidden now and recorded in hide_bar, so onCreate hides the bar again on the next
	    		// launch.
	    		getSupportActionBar().hide();
	    		
			    try {
			    	SharedPreferences.Editor editor = getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit();
			        editor.putBoolean("hide_bar", true);
		            editor.commit();
			    }
			    catch(Exception exctr) {
			    }
	    		    	    	
	    		
	    		Toast.makeText(this, R.string.bar_is_hidden, Toast.LENGTH_LONG).show();
	    		break;
	        case R.id.info:
	        	try {
	    	        startActivity(new Intent(getBaseContext(), InfoActivity.class));
	        	}
	        	catch(Exception exctr) {
	        	}
	        	
	        	break;
	        case R.id.refresh:
	        	// Reloads whichever page is visible; on the external page nothing happens if that
	        	// view was never created.
	        	if (mainShowing) {
	        		progressBar.setVisibility(View.VISIBLE);
	        		mainWebView.reload();
	        	}
	        	else if (externalWebView!=null) {
	        		progressBar.setVisibility(View.VISIBLE);
	        		externalWebView.reload();
	        	}

        		break;
	        case R.id.open_in_browser:
	        	if (externalWebView!=null) {
	        		try {
	        			// Uses the external view's current URL; any failure to start an activity
	        			// is ignored.
	        			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(externalWebView.getUrl())));
	        		}
	        		catch(Exception exctr) {
	        		}
	        	}
        		break;	
	        case R.id.share_page:
	        	if ( externalWebView!=null ) {
	        		try {
				        Intent sendIntent = new Intent(Intent.ACTION_SEND);
				        sendIntent.putExtra(Intent.EXTRA_SUBJECT, externalWebView.getTitle());
				        sendIntent.putExtra(Intent.EXTRA_TEXT, externalWebView.getUrl());
				        sendIntent.setType("text/plain");
				        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_page_using)));
	        		}
	        		catch(Exception exctr) {
	        		}
	        	}
        		break;
	        
	        // The up arrow is enabled only while the external page shows, and it returns to the
	        // main page.
	        case android.R.id.home:           	
        		setMainShowing(true);
    			break;
	        default:
	        	
	        	result = false;
	        	break;
        }
       
        return result;
    }
    
    
    @Override
    public void onPause() {
        // Pauses each existing web view before the activity itself pauses.
        if (mainWebView!=null) mainWebView.onPause();
        if (externalWebView!=null) externalWebView.onPause();   	
        super.onPause();
    }

    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Rebuilt from scratch each time, so the menu matches mainShowing after setMainShowing
    	// invalidates it.
    	menu.clear();
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(this.mainShowing?R.menu.main_menu:R.menu.external_menu, menu);
    	return true;
    }
    

    @Override
    public void onResume() {
    	super.onResume();
    	// Both pages reload on each resume, including the first resume right after onCreate's
    	// loads.
    	if ( externalWebView!=null ) externalWebView.reload();
    	if ( (mainWebView!=null) ) mainWebView.reload();
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
     	super.onSaveInstanceState(outState);
     	// Always saves the main URL; the external URL is saved only while that page is visible,
     	// and onCreate uses it to decide whether to reopen the page.
     	outState.putString("lastUrl", mainWebView.getUrl());
     	if ( !mainShowing && (externalWebView!=null) ) outState.putString("lastExternalUrl", externalWebView.getUrl());
    }    

}

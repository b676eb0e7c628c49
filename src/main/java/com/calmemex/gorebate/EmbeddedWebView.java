/*
 * Shows the page named by the url extra in a full-screen WebView titled by the screen_title extra,
 * with JavaScript and zoom controls turned on. Clicked links load in the same WebView. The back
 * key walks its history before it leaves the activity.
 */
package com.calmemex.gorebate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class EmbeddedWebView extends Activity 
{
	WebView mWebView;

    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
    	super.onCreate(savedInstanceState);
    	
    	Intent thisIntent = getIntent();
    	
    	String url = thisIntent.getStringExtra("url");
    	String screenTitle = thisIntent.getStringExtra("screen_title");
    	
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new EmbeddedWebViewClient()); 
        mWebView.getSettings().setBuiltInZoomControls(true);
        
        setTitle(screenTitle);
        
        setContentView(mWebView);
        mWebView.loadUrl(url);        
    }

    private class EmbeddedWebViewClient extends WebViewClient 
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        {
        	// Loading the URL here and returning true keeps clicked links inside this WebView
        	// instead of handing them to another app.
        	view.loadUrl(url);
            return true;
        }
    }

    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // Only when there is history to go back to is the key consumed; otherwise the default back
        // handling closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) 
        {
            mWebView.goBack();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }    
}

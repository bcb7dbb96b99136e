/*
 * Activity that shows a web page whose URL-decoded address comes from the launching intent's "url"
 * extra. A horizontal bar and a centered spinner over the page track load progress and hide at
 * 100. Any load error shows a toast and closes the activity. Navigating to the decoded url with
 * "/device-appli-home.html" appended also closes it, so the page can hand control back to the app;
 * every other link loads inside the web view.
 */
package com.prinenor.service;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.net.URLDecoder;

public class BulkyChannelv2
	extends Activity
{
	/**
	 * Built in onCreate from the decoded url plus a fixed page name; navigating to it ends the
	 * activity.
	 */
	protected String m_backURL;
	
	protected ProgressBar m_loadingBar;
	
	/** The web view **/
	protected WebView m_webview;
	
	protected ProgressBar m_pleaseWaitGear;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		
		// Without extras there is no url to show, so the activity closes at once and the return
		// skips the rest of onCreate.
		Bundle extras = getIntent().getExtras();
	    if (extras == null) {
	      finish();
	      return;
	    }
	    
	    String url = URLDecoder.decode(extras.getString("url", ""));
	    m_backURL = url + "/device-appli-home.html";
	    
	    // An empty url finishes the activity before any view is created.
	    if ( url == null || url.compareTo("") == 0 ) {
	      finish();
	      return;
	    }
		
	    m_loadingBar = new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
		m_loadingBar.setVisibility(View.GONE);
		
		RelativeLayout layout = new RelativeLayout(this);
		m_webview = new WebView(this);
		
		// requestFeature has to come before setContentView, which is only called at the end of
		// this method.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		m_webview.getSettings().setJavaScriptEnabled(true);
        m_webview.getSettings().setBuiltInZoomControls(false);
                
        m_webview.setWebChromeClient(new WebChromeClient() {
        	
        	@Override
            public void onProgressChanged(WebView view, int progress) 
        	{
        		m_pleaseWaitGear.setVisibility(View.VISIBLE);
        		m_loadingBar.setVisibility(View.VISIBLE);
            	m_loadingBar.setProgress(progress);
	
				if ( progress >= 100 ) {
					m_loadingBar.setVisibility(View.GONE);
					m_pleaseWaitGear.setVisibility(View.GONE);
					
					// Logs the view size and content height once the page reports full progress.
					Log.d("BulkyChannel", "Webview size : " + m_webview.getHeight() + " x " + m_webview.getWidth());
					Log.d("BulkyChannel", "Content height : " + m_webview.getContentHeight());
				}
            }
        });
        
        final Activity activity = this;
                
        m_webview.setWebViewClient(new WebViewClient()
        {
        	
        	@Override
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        		
        		Toast.makeText(activity, "Error : " + description, Toast.LENGTH_SHORT).show();
        		m_loadingBar.setVisibility(View.GONE);
    			m_pleaseWaitGear.setVisibility(View.GONE);
    			// An error closes the whole activity, not just the page.
    			activity.finish();
        	}
        	
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url)
        	{
        		// Returning false lets the web view load every other URL itself.
        		boolean retVal = false;
        		
        		if ( url.compareTo(URLDecoder.decode(m_backURL)) == 0 ) {
        			BulkyChannelv2.this.finish();
        			retVal = true;
        		}
        		
        		return retVal;
        	}
        });
        // Loading starts before m_pleaseWaitGear is created, so the progress and error callbacks
        // that use it are assumed to arrive only after onCreate returns.
        m_webview.loadUrl(url);
        
        // Please wait gear
		m_pleaseWaitGear = new ProgressBar(this);
		// WRAP_CONTENT together with both center rules places the spinner in the middle of the
		// layout.
		RelativeLayout.LayoutParams pleaseWaitGearParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		pleaseWaitGearParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		pleaseWaitGearParam.addRule(RelativeLayout.CENTER_VERTICAL);
		m_pleaseWaitGear.setVisibility(View.GONE);
		
		// Children added later are drawn on top, so this order puts the bar and the spinner over
		// the page.
		layout.addView(m_webview, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.addView(m_loadingBar, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(m_pleaseWaitGear, pleaseWaitGearParam);
		
		setContentView(layout);
	}
}

/*
 * A WebView subclass that runs JavaScript with DOM storage, keeps every link navigation inside
 * itself, and draws two progress indicators over its own content. The chrome client shows a
 * horizontal bar and a centered spinner while a page loads, and hides both once progress reaches
 * 100. The view client hides them and shows a short toast when a load error is reported. Pages
 * with certificate errors are refused.
 */
package com.prinenor.engine;

import android.content.Context;
import android.net.http.SslError;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class BulkyEngineWebView
	extends WebView
{		
	
	protected ProgressBar m_loadingBar;
	
	protected ProgressBar m_pleaseWaitGear;
		
	
	public BulkyEngineWebView(Context context)
	{
		super(context);
		
		// Horizontal style, so setProgress values from 0 to 100 draw as a filling bar; it stays
		// hidden until the first progress callback.
		m_loadingBar = new ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal);
		m_loadingBar.setVisibility(View.GONE);
		
		this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setDomStorageEnabled(true);
        this.getSettings().setBuiltInZoomControls(false);
        
        // m_pleaseWaitGear is only created further down, after both clients are set, so these
        // callbacks assume they are not invoked before the constructor returns.
        this.setWebChromeClient(new WebChromeClient() {
        	
        	@Override
            public void onProgressChanged(WebView view, int progress) 
        	{
        		m_pleaseWaitGear.setVisibility(View.VISIBLE);
        		m_loadingBar.setVisibility(View.VISIBLE);
            	m_loadingBar.setProgress(progress);
	
				// At 100 the load is complete and both indicators are hidden; a progress event for
				// the next page shows them again.
				if ( progress >= 100 ) {
					m_loadingBar.setVisibility(View.GONE);
					m_pleaseWaitGear.setVisibility(View.GONE);
				}
            }
        });
        
        this.setWebViewClient(new WebViewClient()
        {
        	@Override
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        		
        		Toast.makeText(BulkyEngineWebView.this.getContext(), "Error : " + description, Toast.LENGTH_SHORT).show();
        		m_loadingBar.setVisibility(View.GONE);
    			m_pleaseWaitGear.setVisibility(View.GONE);
        	}
        	
        	@Override
        	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        	{
        		// Refuse pages whose certificate is invalid
        		handler.cancel();
        	}
        	
        	// Loads each clicked URL in this same view and returns true, so the link is not handed
        	// to another app.
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
                
        // Please wait gear
		m_pleaseWaitGear = new ProgressBar(context);
		
		LinearLayout layoutPleaseWait = new LinearLayout(context);
		layoutPleaseWait.setGravity(Gravity.CENTER);
		m_pleaseWaitGear.setVisibility(View.GONE);
		layoutPleaseWait.addView(m_pleaseWaitGear);
		
        // Both overlays are added as children of the web view itself, so they are drawn over the
        // page content.
        addView(m_loadingBar, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // A full-size container with centered gravity keeps the spinner in the middle of the view.
        addView(layoutPleaseWait, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}

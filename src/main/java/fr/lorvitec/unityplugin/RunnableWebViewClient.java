/*
 * Hands each WebViewClient callback to a Runnable installed through its setter, passing arguments
 * through the public m_Parameters array. Both should-override callbacks take their answer from
 * index 0 after the Runnable returns. With no Runnable set, shouldOverrideUrlLoading sends the URL
 * to the Unity GameObject named at construction and lets WebView load the page itself.
 */
package fr.lorvitec.unityplugin;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

/**
 * Each callback runs the Runnable set by its setter, synchronously, on the thread WebView calls
 * from. First m_Parameters is replaced with the arguments from index 1 on, and index 0 is null for
 * a result. Read m_Parameters only during the run, because the next callback overwrites it. A
 * callback with no Runnable does nothing, except that SSL errors, HTTP auth requests and form
 * resubmissions are left to the superclass, which cancels them.
 */
public class RunnableWebViewClient extends WebViewClient 
{
	private Runnable m_doUpdateVisitedHistory;
	private Runnable m_onFormResubmission;
	private Runnable m_onLoadResource;
	private Runnable m_onPageFinished;
	private Runnable m_onPageStarted;
	private Runnable m_onReceivedError;
	private Runnable m_onReceivedHttpAuthRequest;
	private Runnable m_onReceivedLoginRequest;
	private Runnable m_onReceivedSslError;
	private Runnable m_onScaleChanged;
	private Runnable m_onUnhandledKeyEvent;
	private Runnable m_shouldOverrideKeyEvent;
	private Runnable m_shouldOverrideUrlLoading;
	/**
	 * Name of the Unity GameObject that receives UnitySendMessage; it is used only by the
	 * shouldOverrideUrlLoading fallback.
	 */
	private final String m_GameObject;
	
	public Object m_Result;
	/**
	 * A new array is built for each callback, so an array kept by a Runnable still holds that
	 * call's values.
	 */
	public Object[] m_Parameters;
		
	public RunnableWebViewClient(String p_GameObject)
	{
		this.m_GameObject = p_GameObject;
	}
	
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
    {
    	if(this.m_doUpdateVisitedHistory != null) 
		{
			// Primitive arguments are boxed: isReload is a Boolean at index 3, errorCode an
			// Integer, and the scales Floats.
			m_Parameters = new Object[] { null, view, url, isReload };
			this.m_doUpdateVisitedHistory.run();}
    }
	public void setdoUpdateVisitedHistory (Runnable run) { this.m_doUpdateVisitedHistory = run; 
	} 
	
    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend)
    {
    	if(this.m_onFormResubmission != null) 
		{
			// Both messages are passed so the Runnable can choose by sending one of them.
			m_Parameters = new Object[] { null, view, dontResend, resend };
			this.m_onFormResubmission.run();}
    	else
    		super.onFormResubmission(view, dontResend, resend);
    }
	public void setonFormResubmission (Runnable run) { this.m_onFormResubmission = run; 
	} 
    
    @Override
    public void onLoadResource(WebView view, String url)
    {
    	if(this.m_onLoadResource != null) 
		{
			m_Parameters = new Object[] { null, view, url };
			this.m_onLoadResource.run();}
    }
	public void setonLoadResource (Runnable run) { this.m_onLoadResource = run; 
	} 
	
    @Override
    public void onPageFinished(WebView view, String url)
    {
    	if(this.m_onPageFinished != null) 
		{
			m_Parameters = new Object[] { null, view, url };
			this.m_onPageFinished.run();}
    }
	public void setonPageFinished (Runnable run) { this.m_onPageFinished = run; 
	} 
	
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
    	if(this.m_onPageStarted != null) 
		{
			m_Parameters = new Object[] { null, view, url, favicon };
			this.m_onPageStarted.run();}
    }
	public void setonPageStarted (Runnable run) { this.m_onPageStarted = run; 
	} 
    
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
    	if(this.m_onReceivedError != null) 
		{
			m_Parameters = new Object[] { null, view, errorCode, description, failingUrl };
			this.m_onReceivedError.run();}
    }
	public void setonReceivedError (Runnable run) { this.m_onReceivedError = run; 
	} 
	
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
    {
    	if(this.m_onReceivedHttpAuthRequest != null) 
		{
			// The Runnable gets the handler at index 2 and answers the request through it, by
			// proceeding or cancelling.
			m_Parameters = new Object[] { null, view, handler, host, realm  };
			this.m_onReceivedHttpAuthRequest.run();}
    	else
    		super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }
	public void setonReceivedHttpAuthRequest (Runnable run) { this.m_onReceivedHttpAuthRequest = run; 
	} 
	
    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args)
    {
    	if(this.m_onReceivedLoginRequest != null) 
		{
			m_Parameters = new Object[] { null, view, realm, account, args };
			this.m_onReceivedLoginRequest.run();}
    }
	public void setonReceivedLoginRequest (Runnable run) { this.m_onReceivedLoginRequest = run; 
	} 
    
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
    	if(this.m_onReceivedSslError != null)
		{
			// The handler at index 2 is how the Runnable proceeds with or cancels the load.
			m_Parameters = new Object[] { null, view, handler, error };
			this.m_onReceivedSslError.run();
		}
    	else
    		super.onReceivedSslError(view, handler, error);
    }
	public void setonReceivedSslError (Runnable run) { this.m_onReceivedSslError = run; 
	} 
    
    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale)
    {
    	if(this.m_onScaleChanged != null) 
		{
			m_Parameters = new Object[] { null, view, oldScale, newScale };
			this.m_onScaleChanged.run();}
    }
	public void setonScaleChanged (Runnable run) { this.m_onScaleChanged = run; 
	} 
    
    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent eventView)
    {
    	if(this.m_onUnhandledKeyEvent != null) 
		{
			m_Parameters = new Object[] { null, view, eventView };
			this.m_onUnhandledKeyEvent.run();
		}
    }
	public void setonUnhandledKeyEvent (Runnable run) { this.m_onUnhandledKeyEvent = run; 
	} 
	
    @Override
    public boolean shouldOverrideKeyEvent (WebView view, KeyEvent event)
    {
    	if(this.m_shouldOverrideKeyEvent != null) 
		{
			m_Parameters = new Object[] { null, view, event };
			this.m_shouldOverrideKeyEvent.run();
			// Unboxes index 0, so the Runnable must store a Boolean there. Null throws
			// NullPointerException and any other type throws ClassCastException.
			return (boolean)this.m_Parameters[0];
		}
    	// False lets WebView handle the key itself.
    	return false;
    }
	public void setshouldOverrideKeyEvent (Runnable run) { this.m_shouldOverrideKeyEvent = run; 
	} 
	
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
    	if(this.m_shouldOverrideUrlLoading != null) 
		{
			m_Parameters = new Object[] { null, view, url };
			m_shouldOverrideUrlLoading.run();
			// True tells WebView the URL was handled and must not load; false lets it load.
			return (boolean) m_Parameters[0];
		}
    	else
    	{
    		// Calls the method shouldOverrideUrlLoading on the named GameObject with the URL as
    		// its string argument, then falls through to return false.
    		UnityPlayer.UnitySendMessage(this.m_GameObject, "shouldOverrideUrlLoading", url);
    	}
		return false;
    }
	public void setshouldOverrideUrlLoading (Runnable run) { this.m_shouldOverrideUrlLoading = run; 
	} 
	
}

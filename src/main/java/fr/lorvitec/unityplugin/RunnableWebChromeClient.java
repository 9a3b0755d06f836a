/*
 * Subclasses WebChromeClient without overriding anything, so it behaves like the default client.
 */
package fr.lorvitec.unityplugin;

import android.webkit.WebChromeClient;

public class RunnableWebChromeClient extends WebChromeClient 
{
}

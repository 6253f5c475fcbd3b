/*
 * Declares a WebView subclass with methods for loading pages or images, toggling JavaScript, file
 * access, zoom, cache and cookies, and registering clients and a GMIInstance script interface. The
 * constructor and every method throw RuntimeException, so nothing here configures a view.
 */
package com.base.Webkit;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.base.GMI.GMIInstance;

public class InnerWebview extends WebView
{
  public InnerWebview(Context context)
  {
    // Java requires the superclass constructor call to come first, so nulls are handed to WebView
    // before the exception is thrown; the context argument is never used.
    super((Context) null, (AttributeSet) null, 0, false);
    throw new RuntimeException("Stub!");
  }

  public void loadWebOrLocalHtml(String paramString)
  {
    throw new RuntimeException("Stub!");
  }

  public void loadWebOrLocalImage(String paramString)
  {
    throw new RuntimeException("Stub!");
  }

  public void setJavaScriptEnabled(boolean paramBoolean)
  {
    throw new RuntimeException("Stub!");
  }

  public void setAllowFileAccess(boolean paramBoolean)
  {
    throw new RuntimeException("Stub!");
  }

  public void setBuiltInZoomControls(boolean paramBoolean)
  {
    throw new RuntimeException("Stub!");
  }

  public void setChacheMode(boolean paramBoolean)
  {
    throw new RuntimeException("Stub!");
  }

  public void setInnerWebviewClient()
  {
    throw new RuntimeException("Stub!");
  }

  public void setInnerWebchromeClient()
  {
    throw new RuntimeException("Stub!");
  }

  public void setJavascriptInterface(GMIInstance paramGMIInstance, String paramString)
  {
    throw new RuntimeException("Stub!");
  }

  public void enableCookies(boolean paramBoolean)
  {
    throw new RuntimeException("Stub!");
  }
}

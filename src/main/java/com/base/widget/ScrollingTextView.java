/*
 * Declares a TextView subclass that overrides the focus callbacks and isFocused; its constructors
 * pass nulls to TextView and, like the overrides, throw RuntimeException.
 */
package com.base.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RemoteViews;
import android.widget.TextView;

/**
 * The RemoteView annotation lets RemoteViews inflate this class inside layouts shown by another
 * process, such as widgets or notifications.
 */
@RemoteViews.RemoteView
public class ScrollingTextView extends TextView
{
  public ScrollingTextView(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(null, null, 0);
    throw new RuntimeException("Stub!");
  }

  public ScrollingTextView(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(null, null, 0);
    throw new RuntimeException("Stub!");
  }

  public ScrollingTextView(Context paramContext)
  {
    super(null, null, 0);
    throw new RuntimeException("Stub!");
  }

  protected void onFocusChanged(boolean paramBoolean, int paramInt, Rect paramRect)
  {
    throw new RuntimeException("Stub!");
  }

  public void onWindowFocusChanged(boolean paramBoolean)
  {
    throw new RuntimeException("Stub!");
  }

  public boolean isFocused()
  {
    throw new RuntimeException("Stub!");
  }
}

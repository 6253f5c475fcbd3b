/*
 * Declares a custom View with a shared static letters array, static conversions between a position
 * and a letter, drawing and touch handling, section-header setters and a listener interface; each
 * constructor passes nulls to View and, like every method, throws RuntimeException.
 */
package com.base.module.contactinterface;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class LettersSelectionBar extends View
{
  /**
   * Public, static and non-final, so one array is shared by every instance and can be reassigned
   * from anywhere; it stays null until some code assigns it.
   */
  public static String[] letters;

  public LettersSelectionBar(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
{
super(null, null, 0);
    throw new RuntimeException("Stub!");
  }

  public LettersSelectionBar(Context paramContext, AttributeSet paramAttributeSet)
 {
      super(null, null, 0);
    throw new RuntimeException("Stub!");
  }

  public LettersSelectionBar(Context paramContext)
  {
    super(null, null, 0);
    throw new RuntimeException("Stub!");
  }

  public static String  getLetterBychoose(int paramInt)
  {
    throw new RuntimeException("Stub!");
  }

  public static int getChooseByletter(String paramString)
  {
    throw new RuntimeException("Stub!");
  }

  @Override
  protected void onDraw(Canvas paramCanvas)
  {
    throw new RuntimeException("Stub!");
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent paramMotionEvent)
  {
    throw new RuntimeException("Stub!");
  }

  public void setCurrentSectionHeader(String paramString)
  {
     throw new RuntimeException("Stub!");
  }

  public void setCurrentSectionHeader(int paramInt)
  {
         throw new RuntimeException("Stub!");
  }

  @Override
  public boolean onTouchEvent(MotionEvent paramMotionEvent)
  {
    throw new RuntimeException("Stub!");
  }

  public void setOnTouchingLetterChangedListener(LettersSelectionBar.OnTouchingLetterChangedListener paramOnTouchingLetterChangedListener)
  {
    throw new RuntimeException("Stub!");
  }

  /**
   * Implementers receive an int and two floats on each change, and a separate call with no
   * arguments when touching ends.
   */
  public abstract interface OnTouchingLetterChangedListener
  {
    public abstract void onTouchingLetterChanged(int paramInt, float paramFloat1, float paramFloat2);

    public abstract void onTouchingLetterEnd();
  }
}

/*
 * Extends CursorLoader and fixes column indexes 0 to 6 for group rows; the constructor passes
 * nulls to CursorLoader and then throws RuntimeException.
 */
package com.base.module.contactinterface;

import android.content.Context;
import android.content.CursorLoader;

public final class GroupListLoader extends CursorLoader
{
  public static final int ACCOUNT_NAME = 0;
  public static final int ACCOUNT_TYPE = 1;
  public static final int DATA_SET = 2;
  public static final int GROUP_ID = 3;
  public static final int MEMBER_COUNT = 5;
  public static final int THUMBERNAIL = 6;
  /**
   * TITLE is index 4, between GROUP_ID and MEMBER_COUNT, though it is declared last.
   */
  public static final int TITLE = 4;

  public GroupListLoader(Context paramContext)
  {
    super(null,null, null,null, null, null);

    throw new RuntimeException("Stub!");
  }
}

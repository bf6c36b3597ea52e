// Stand-in for the IDE platform: shows and hides the hints of the current client.
package com.intellij.codeInsight.hint;

import com.intellij.openapi.application.ApplicationManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class HintManager {
  public static final int HIDE_BY_ANY_KEY = 0x01;
  public static final int HIDE_BY_OTHER_HINT = 0x04;
  public static final int HIDE_BY_ESCAPE = 0x100;

  public static HintManager getInstance() { return ApplicationManager.getApplication().getService(HintManagerImpl.class); }

  public abstract void hideAllHints();

  /** Marks an int of hide flags (escape, any key, caret move, text change, other hint, scrolling, ...). */
  @Retention(RetentionPolicy.SOURCE)
  public @interface HideFlags { }
}

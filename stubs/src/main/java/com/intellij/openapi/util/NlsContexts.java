// Stand-in for the IDE platform: marks localized strings by where they are shown.
package com.intellij.openapi.util;

import java.lang.annotation.*;

public final class NlsContexts {
  private NlsContexts() { }

  @Retention(RetentionPolicy.CLASS)
  @Target({ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE})
  public @interface Tooltip { }

  @Retention(RetentionPolicy.CLASS)
  @Target({ElementType.TYPE_USE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE})
  public @interface PopupTitle { }
}

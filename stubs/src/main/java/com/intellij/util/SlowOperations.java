// Stand-in for the IDE platform: marks sections where slow operations on the event dispatch thread are known.
package com.intellij.util;

import com.intellij.openapi.application.AccessToken;

public final class SlowOperations {
  private SlowOperations() { }

  /**
   * Slow operations are never checked in this stub.
   */
  public static AccessToken knownIssue(String ticket) { return AccessToken.EMPTY_ACCESS_TOKEN; }

  public static AccessToken startSection(String sectionName) { return AccessToken.EMPTY_ACCESS_TOKEN; }
}

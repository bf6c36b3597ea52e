// Stand-in for the IDE platform: the user's data sharing consents.
package com.intellij.ide.gdpr;

public final class ConsentOptions {
  private static final ConsentOptions INSTANCE = new ConsentOptions();
  private volatile boolean sendingUsageStatsAllowed;

  public static ConsentOptions getInstance() { return INSTANCE; }

  public boolean isSendingUsageStatsAllowed() { return sendingUsageStatsAllowed; }

  public void setSendingUsageStatsAllowed(boolean allowed) { sendingUsageStatsAllowed = allowed; }
}

// Stand-in for the IDE platform: remembered Find settings, such as the file masks used lately.
package com.intellij.find;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;

import java.util.ArrayList;
import java.util.List;

@Service(Service.Level.APP)
public final class FindSettings {
  private static final int MAX_RECENT = 30;
  private final List<String> recentFileMasks = new ArrayList<>();

  public static FindSettings getInstance() { return ApplicationManager.getApplication().getService(FindSettings.class); }

  /** Oldest first. */
  public synchronized List<String> getRecentFileMasks() { return new ArrayList<>(recentFileMasks); }

  public synchronized void addRecentFileMask(String mask) {
    recentFileMasks.remove(mask);
    recentFileMasks.add(mask);
    if (recentFileMasks.size() > MAX_RECENT) recentFileMasks.remove(0);
  }
}

// Stand-in for the IDE platform: the application's shared thread pools.
package com.intellij.util.concurrency;

import java.util.concurrent.*;

public final class AppExecutorUtil {
  private static final ScheduledExecutorService scheduled = Executors.newScheduledThreadPool(2, daemon("ApplicationImpl scheduled"));
  private static final ExecutorService pool = Executors.newCachedThreadPool(daemon("ApplicationImpl pooled"));

  private AppExecutorUtil() { }

  static ThreadFactory daemon(String name) {
    return r -> {
      Thread t = new Thread(r, name);
      t.setDaemon(true);
      return t;
    };
  }

  public static ExecutorService getAppExecutorService() { return pool; }

  public static ScheduledExecutorService getAppScheduledExecutorService() { return scheduled; }
}

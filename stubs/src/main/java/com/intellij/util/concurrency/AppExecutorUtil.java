// Stand-in for the IDE platform: the application's shared thread pools; a task runs under the client id current where it was submitted.
package com.intellij.util.concurrency;

import com.intellij.codeWithMe.ClientId;
import java.util.concurrent.*;

public final class AppExecutorUtil {
  private static final ScheduledExecutorService scheduled = Executors.newScheduledThreadPool(2, daemon("ApplicationImpl scheduled"));
  private static final ExecutorService pool =
    new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>(), daemon("ApplicationImpl pooled")) {
      @Override
      public void execute(Runnable task) {
        ClientId clientId = ClientId.getCurrentOrNull();
        super.execute(() -> ClientId.withExplicitClientId(clientId, () -> {
          task.run();
          return null;
        }));
      }
    };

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

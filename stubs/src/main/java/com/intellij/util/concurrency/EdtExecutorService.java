// Stand-in for the IDE platform: schedules work onto the event dispatch thread.
package com.intellij.util.concurrency;

import java.awt.EventQueue;
import java.util.concurrent.*;

public final class EdtExecutorService {
  private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(AppExecutorUtil.daemon("EDT timer"));

  private EdtExecutorService() { }

  /** Delays are kept on a timer thread; each run itself happens on the event dispatch thread. */
  public static ScheduledExecutorService getScheduledExecutorInstance() {
    // Other methods here run off the event dispatch thread.
    return new ScheduledThreadPoolExecutor(0) {
      @Override
      public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return timer.scheduleWithFixedDelay(() -> EventQueue.invokeLater(command), initialDelay, delay, unit);
      }

      @Override
      public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return timer.schedule(() -> EventQueue.invokeLater(command), delay, unit);
      }
    };
  }
}

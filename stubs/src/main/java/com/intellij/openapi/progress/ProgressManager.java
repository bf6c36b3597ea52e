// Stand-in for the IDE platform: runs tasks with progress, and checks for cancellation.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;

public class ProgressManager {
  private static final ProgressManager INSTANCE = new ProgressManager();
  private static final ThreadLocal<ProgressIndicator> current = new ThreadLocal<>();

  public static ProgressManager getInstance() { return INSTANCE; }

  /** Throws when the task running on this thread was cancelled. */
  public static void checkCanceled() {
    ProgressIndicator indicator = current.get();
    if (indicator != null && !Cancellation.isInNonCancelableSection()) indicator.checkCanceled();
  }

  /** Runs a background task on a pooled thread with its own indicator. */
  public void run(Task task) {
    ProgressIndicator indicator = new ProgressIndicatorBase();
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      current.set(indicator);
      try {
        task.run(indicator);
      }
      catch (ProcessCanceledException ignored) {
      }
      catch (Throwable e) {
        Logger.getInstance(ProgressManager.class).error(e);
      }
      finally {
        current.remove();
        // onFinished runs on the pooled thread here, while the IDE calls it on the UI thread.
        task.onFinished();
      }
    });
  }
}

// Stand-in for the IDE platform: runs usage searches.
package com.intellij.find.findUsages;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageSearcher;
import com.intellij.util.Processor;

public final class FindUsagesManager {
  private FindUsagesManager() { }

  /** Runs the search on a pooled thread until it ends, the processor says stop or the indicator is cancelled; then runs onComplete. */
  public static void startProcessUsages(ProgressIndicator indicator, Project project, UsageSearcher searcher,
                                        Processor<? super Usage> processor, Runnable onComplete) {
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        searcher.generate(usage -> !indicator.isCanceled() && !project.isDisposed() && processor.process(usage));
      }
      finally {
        onComplete.run();
      }
    });
  }
}

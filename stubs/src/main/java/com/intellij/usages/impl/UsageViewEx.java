// Stand-in for the IDE platform: a usage view as the search filling it sees it.
package com.intellij.usages.impl;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageView;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

public interface UsageViewEx extends UsageView {
  boolean searchHasBeenCancelled();

  void cancelCurrentSearch();

  void associateProgress(ProgressIndicator indicator);

  void waitForUpdateRequestsCompletion();

  CompletableFuture<?> appendUsagesInBulk(Collection<? extends Usage> usages);

  void setSearchInProgress(boolean searchInProgress);

  void searchFinished();

  void clear();
}

// Stand-in for the IDE platform: a view listing found usages.
package com.intellij.usages;

import com.intellij.openapi.Disposable;

import javax.swing.Action;
import javax.swing.JComponent;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public interface UsageView extends Disposable {
  /** Hands out the ids of usage views. */
  AtomicInteger COUNTER = new AtomicInteger();

  void appendUsage(Usage usage);

  void removeUsage(Usage usage);

  void removeUsagesBulk(Collection<? extends Usage> usages);

  void includeUsages(Usage[] usages);

  void excludeUsages(Usage[] usages);

  void selectUsages(Usage[] usages);

  void close();

  boolean isSearchInProgress();

  void addButtonToLowerPane(Runnable runnable, String text);

  void addButtonToLowerPane(Action action);

  void setAdditionalComponent(JComponent component);

  void addPerformOperationAction(Runnable processRunnable, String commandName, String cannotMakeString, String shortDescription);

  void addPerformOperationAction(Runnable processRunnable, String commandName, String cannotMakeString, String shortDescription, boolean checkReadOnlyStatus);

  UsageViewPresentation getPresentation();

  Set<Usage> getExcludedUsages();

  Set<Usage> getSelectedUsages();

  Set<Usage> getUsages();

  List<Usage> getSortedUsages();

  JComponent getComponent();

  int getUsagesCount();
}

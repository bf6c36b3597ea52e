// Stand-in for the IDE platform: the usage view of the Find tool window; it keeps its usages, the excluded and selected ones, its buttons and the state of its search.
package com.intellij.usages.impl;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageViewPresentation;
import kotlinx.coroutines.CoroutineScope;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class UsageViewImpl implements UsageViewEx {
  private final UsageViewPresentation presentation;
  private final Set<Usage> usages = new LinkedHashSet<>();
  private final Set<Usage> excluded = new LinkedHashSet<>();
  private final Set<Usage> selected = new LinkedHashSet<>();
  private final JPanel component = new JPanel(new BorderLayout());
  private final JPanel lowerPane = new JPanel();
  private volatile boolean searchInProgress;
  private volatile boolean cancelled;
  private volatile ProgressIndicator indicator;

  public UsageViewImpl(Project project, CoroutineScope coroutineScope, UsageViewPresentation presentation) {
    this.presentation = presentation;
    component.add(lowerPane, BorderLayout.SOUTH);
  }

  @Override
  public void appendUsage(Usage usage) { synchronized (usages) { usages.add(usage); } }

  @Override
  public CompletableFuture<?> appendUsagesInBulk(Collection<? extends Usage> usages) {
    synchronized (this.usages) { this.usages.addAll(usages); }
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public void removeUsage(Usage usage) { removeUsagesBulk(List.of(usage)); }

  @Override
  public void removeUsagesBulk(Collection<? extends Usage> toRemove) {
    synchronized (usages) {
      usages.removeAll(toRemove);
      excluded.removeAll(toRemove);
      selected.removeAll(toRemove);
    }
  }

  @Override
  public void clear() {
    synchronized (usages) {
      usages.clear();
      excluded.clear();
      selected.clear();
    }
  }

  @Override
  public void includeUsages(Usage[] toInclude) { synchronized (usages) { excluded.removeAll(List.of(toInclude)); } }

  @Override
  public void excludeUsages(Usage[] toExclude) {
    synchronized (usages) {
      for (Usage usage : toExclude) if (usages.contains(usage)) excluded.add(usage);
    }
  }

  @Override
  public void selectUsages(Usage[] toSelect) {
    synchronized (usages) {
      selected.clear();
      for (Usage usage : toSelect) if (usages.contains(usage)) selected.add(usage);
    }
  }

  @Override
  public Set<Usage> getUsages() { synchronized (usages) { return new LinkedHashSet<>(usages); } }

  /**
   * Unlike the platform view, which sorts its usages for display, this stub returns them in the
   * order they were first added.
   */
  @Override
  public List<Usage> getSortedUsages() { synchronized (usages) { return new ArrayList<>(usages); } }

  @Override
  public Set<Usage> getExcludedUsages() { synchronized (usages) { return new LinkedHashSet<>(excluded); } }

  @Override
  public Set<Usage> getSelectedUsages() { synchronized (usages) { return new LinkedHashSet<>(selected); } }

  @Override
  public int getUsagesCount() { synchronized (usages) { return usages.size(); } }

  @Override
  public UsageViewPresentation getPresentation() { return presentation; }

  @Override
  public JComponent getComponent() { return component; }

  @Override
  public void setAdditionalComponent(JComponent additional) {
    component.removeAll();
    component.add(lowerPane, BorderLayout.SOUTH);
    if (additional != null) component.add(additional, BorderLayout.NORTH);
  }

  @Override
  public void addButtonToLowerPane(Action action) { lowerPane.add(new JButton(action)); }

  @Override
  public void addButtonToLowerPane(Runnable runnable, String text) {
    addButtonToLowerPane(new AbstractAction(text) {
      @Override
      public void actionPerformed(ActionEvent e) { runnable.run(); }
    });
  }

  @Override
  public void addPerformOperationAction(Runnable processRunnable, String commandName, String cannotMakeString, String shortDescription) {
    addPerformOperationAction(processRunnable, commandName, cannotMakeString, shortDescription, true);
  }

  /** Adds a button that runs the operation over the usages. */
  @Override
  public void addPerformOperationAction(Runnable processRunnable, String commandName, String cannotMakeString, String shortDescription,
                                        boolean checkReadOnlyStatus) {
    // This stub ignores the command name, the cannot-make message and the read-only flag, so the
    // button just runs the operation; the platform runs it as a named command after checking for
    // read-only files.
    addButtonToLowerPane(processRunnable, shortDescription);
  }

  @Override
  public boolean isSearchInProgress() { return searchInProgress; }

  @Override
  public void setSearchInProgress(boolean searchInProgress) { this.searchInProgress = searchInProgress; }

  @Override
  public void searchFinished() { searchInProgress = false; }

  @Override
  public boolean searchHasBeenCancelled() { return cancelled; }

  @Override
  public void associateProgress(ProgressIndicator indicator) { this.indicator = indicator; }

  @Override
  public void cancelCurrentSearch() {
    cancelled = true;
    ProgressIndicator current = indicator;
    if (current != null) current.cancel();
  }

  /** Usages are added at once here, so there is nothing to wait for. */
  @Override
  public void waitForUpdateRequestsCompletion() { }

  @Override
  public void close() { com.intellij.openapi.util.Disposer.dispose(this); }

  @Override
  public void dispose() { cancelCurrentSearch(); }
}

// Stand-in for the IDE platform: the usage views of a project; a search runs as a background task filling a new view, which becomes the selected one.
package com.intellij.usages.impl;

import com.intellij.usages.rules.PsiElementUsage;
import com.intellij.usages.PsiElementUsageTarget;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Factory;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.usages.FindUsagesProcessPresentation;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageInfo2UsageAdapter;
import com.intellij.usages.UsageSearcher;
import com.intellij.usages.UsageTarget;
import com.intellij.usages.UsageView;
import com.intellij.usages.UsageViewManager;
import com.intellij.usages.UsageViewPresentation;
import kotlinx.coroutines.CoroutineScope;

import java.util.List;
import java.util.function.Supplier;

@Service(Service.Level.PROJECT)
public class UsageViewManagerImpl extends UsageViewManager {
  private final Project project;
  private final CoroutineScope coroutineScope;
  private volatile UsageView selected;

  public UsageViewManagerImpl(Project project, CoroutineScope coroutineScope) {
    this.project = project;
    this.coroutineScope = coroutineScope;
  }

  @Override
  public UsageViewEx createUsageView(UsageTarget[] targets, Usage[] usages, UsageViewPresentation presentation,
                                     Factory<? extends UsageSearcher> usageSearcherFactory) {
    // This stub does not keep the targets or the searcher factory, unlike the platform view, which
    // holds them so the search can be rerun.
    UsageViewImpl view = new UsageViewImpl(project, coroutineScope, presentation);
    view.appendUsagesInBulk(List.of(usages));
    return view;
  }

  @Override
  public UsageView showUsages(UsageTarget[] searchedFor, Usage[] foundUsages, UsageViewPresentation presentation,
                              Factory<? extends UsageSearcher> factory) {
    UsageViewEx view = createUsageView(searchedFor, foundUsages, presentation, factory);
    selected = view;
    return view;
  }

  @Override
  public UsageView showUsages(UsageTarget[] searchedFor, Usage[] foundUsages, UsageViewPresentation presentation) {
    return showUsages(searchedFor, foundUsages, presentation, null);
  }

  @Override
  public UsageView searchAndShowUsages(UsageTarget[] searchFor, Supplier<? extends UsageSearcher> searcherFactory,
                                       boolean showPanelIfOnlyOneUsage, boolean showNotFoundMessage,
                                       UsageViewPresentation presentation, UsageViewStateListener listener) {
    // This stub ignores showPanelIfOnlyOneUsage and showNotFoundMessage, so a view is always
    // created and selected even when the search finds one usage or none; the platform can skip the
    // panel or report that nothing was found.
    UsageViewEx view = (UsageViewEx)showUsages(searchFor, new Usage[0], presentation, searcherFactory::get);
    search(view, searcherFactory.get(), listener);
    return view;
  }

  @Override
  public void searchAndShowUsages(UsageTarget[] searchFor, Factory<? extends UsageSearcher> searcherFactory,
                                  FindUsagesProcessPresentation processPresentation, UsageViewPresentation presentation,
                                  UsageViewStateListener listener) {
    UsageViewEx view = (UsageViewEx)showUsages(searchFor, new Usage[0], presentation, searcherFactory);
    // This stub ignores the process presentation.
    search(view, searcherFactory.create(), listener);
  }

  private void search(UsageViewEx view, UsageSearcher searcher, UsageViewStateListener listener) {
    if (listener != null) listener.usageViewCreated(view);
    view.setSearchInProgress(true);
    ProgressManager.getInstance().run(new Task.Backgroundable(project, "Finding usages", true) {
      @Override
      public void run(ProgressIndicator indicator) {
        view.associateProgress(indicator);
        searcher.generate(usage -> {
          if (indicator.isCanceled()) return false;
          view.appendUsage(usage);
          return true;
        });
        view.searchFinished();
        if (listener != null) listener.findingUsagesFinished(view);
      }
    });
  }

  @Override
  public UsageView getSelectedUsageView() { return selected; }

  /** Whether the usage's file is in the scope; usages without a file count only for the everything scope. */
  public static boolean isInScope(Usage usage, GlobalSearchScope searchScope, GlobalSearchScope everythingScope) {
    VirtualFile file = usage instanceof UsageInfo2UsageAdapter adapter ? adapter.getUsageInfo().getVirtualFile() : null;
    return file == null ? searchScope == everythingScope : searchScope.contains(file);
  }

  /** Whether the usage is the element that was searched for itself. */
  public static boolean isSelfUsage(Usage usage, UsageTarget[] searchForTarget) {
    if (!(usage instanceof PsiElementUsage psiUsage)) return false;
    for (UsageTarget target : searchForTarget) {
      if (target instanceof PsiElementUsageTarget psiTarget && psiTarget.getElement() == psiUsage.getElement()) return true;
    }
    return false;
  }
}

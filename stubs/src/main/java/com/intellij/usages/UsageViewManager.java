// Stand-in for the IDE platform: creates and shows the usage views of a project.
package com.intellij.usages;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Factory;
import com.intellij.usages.impl.UsageViewEx;
import com.intellij.usages.impl.UsageViewManagerImpl;

import java.util.function.Supplier;

public abstract class UsageViewManager {
  public static UsageViewManager getInstance(Project project) {
    // The platform asks only for the UsageViewManager service; this stub falls back to the
    // UsageViewManagerImpl service when no UsageViewManager service is bound.
    UsageViewManager overridden = project.getService(UsageViewManager.class);
    return overridden != null ? overridden : project.getService(UsageViewManagerImpl.class);
  }

  public abstract UsageViewEx createUsageView(UsageTarget[] targets, Usage[] usages, UsageViewPresentation presentation,
                                              Factory<? extends UsageSearcher> usageSearcherFactory);

  public abstract UsageView showUsages(UsageTarget[] searchedFor, Usage[] foundUsages, UsageViewPresentation presentation,
                                       Factory<? extends UsageSearcher> factory);

  public abstract UsageView showUsages(UsageTarget[] searchedFor, Usage[] foundUsages, UsageViewPresentation presentation);

  public abstract UsageView searchAndShowUsages(UsageTarget[] searchFor, Supplier<? extends UsageSearcher> searcherFactory,
                                                boolean showPanelIfOnlyOneUsage, boolean showNotFoundMessage,
                                                UsageViewPresentation presentation, UsageViewStateListener listener);

  public abstract void searchAndShowUsages(UsageTarget[] searchFor, Factory<? extends UsageSearcher> searcherFactory,
                                           FindUsagesProcessPresentation processPresentation, UsageViewPresentation presentation,
                                           UsageViewStateListener listener);

  public abstract UsageView getSelectedUsageView();

  public interface UsageViewStateListener {
    void usageViewCreated(UsageView usageView);

    void findingUsagesFinished(UsageView usageView);
  }
}

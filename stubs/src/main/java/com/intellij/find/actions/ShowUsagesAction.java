// Stand-in for the IDE platform: the Show Usages action's offer to search again in the widest scope.
package com.intellij.find.actions;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.usages.impl.UsageViewPopup;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

public final class ShowUsagesAction {
  private static final Key<Boolean> MAXIMAL_SCOPE_REQUESTED = Key.create("ShowUsagesAction.MAXIMAL_SCOPE_REQUESTED");

  private ShowUsagesAction() { }

  /** Shows the usages again, searched in the handler's widest scope; later searches of the project keep to it until reset. */
  public static void requestMaximalScopeSearch(ShowUsagesParameters parameters, ShowUsagesActionHandler actionHandler) {
    ShowUsagesActionHandler widest = actionHandler.withScope(actionHandler.getMaximalScope());
    if (widest == null) return;
    parameters.getProject().putUserData(MAXIMAL_SCOPE_REQUESTED, true);
    ShowUsagesManager.getInstance(parameters.getProject()).showElementUsagesWithResult(
      parameters, widest, new UsageViewPopup(parameters.getProject(), CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault())));
  }

  public static boolean isMaximalScopeSearchRequested(Project project) { return Boolean.TRUE.equals(project.getUserData(MAXIMAL_SCOPE_REQUESTED)); }

  public static void resetMaximalScopeSearch(Project project) { project.putUserData(MAXIMAL_SCOPE_REQUESTED, null); }
}

// Stand-in for the IDE platform: the Show Usages action: the usages of the word at the editor's caret in a popup at the caret, searched
// as Find Usages searches them; and the popup's offer to search again in the widest scope.
package com.intellij.find.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Key;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.usages.UsageSearcher;
import com.intellij.usages.api.UsageSearchPresentation;
import com.intellij.usages.impl.UsageViewPopup;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

public final class ShowUsagesAction extends AnAction {
  private static final Key<Boolean> MAXIMAL_SCOPE_REQUESTED = Key.create("ShowUsagesAction.MAXIMAL_SCOPE_REQUESTED");

  @Override
  public void actionPerformed(AnActionEvent e) {
    FindUsagesAction.WordTarget target = FindUsagesAction.WordTarget.atCaret(e);
    if (target == null) return;
    Editor editor = e.getData(CommonDataKeys.EDITOR);
    ShowUsagesParameters parameters = new ShowUsagesParameters(target.getProject(), editor, JBPopupFactory.getInstance().guessBestPopupLocation(editor), 100);
    show(parameters, new WordHandler(target, GlobalSearchScope.everythingScope(target.getProject())));
  }

  /** Shows the usages again, searched in the handler's widest scope; later searches of the project keep to it until reset. */
  public static void requestMaximalScopeSearch(ShowUsagesParameters parameters, ShowUsagesActionHandler actionHandler) {
    ShowUsagesActionHandler widest = actionHandler.withScope(actionHandler.getMaximalScope());
    if (widest == null) return;
    parameters.getProject().putUserData(MAXIMAL_SCOPE_REQUESTED, true);
    show(parameters, widest);
  }

  public static boolean isMaximalScopeSearchRequested(Project project) { return Boolean.TRUE.equals(project.getUserData(MAXIMAL_SCOPE_REQUESTED)); }

  public static void resetMaximalScopeSearch(Project project) { project.putUserData(MAXIMAL_SCOPE_REQUESTED, null); }

  private static void show(ShowUsagesParameters parameters, ShowUsagesActionHandler actionHandler) {
    ShowUsagesManager.getInstance(parameters.getProject()).showElementUsagesWithResult(
      parameters, actionHandler, new UsageViewPopup(parameters.getProject(), CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault())));
  }

  /** The popup's search of a word's usages in a scope. */
  private static final class WordHandler implements ShowUsagesActionHandler {
    private final FindUsagesAction.WordTarget target;
    private final GlobalSearchScope scope;

    WordHandler(FindUsagesAction.WordTarget target, GlobalSearchScope scope) {
      this.target = target;
      this.scope = scope;
    }

    @Override
    public GlobalSearchScope getSelectedScope() { return scope; }

    @Override
    public GlobalSearchScope getMaximalScope() { return GlobalSearchScope.everythingScope(target.getProject()); }

    @Override
    public UsageSearchPresentation getPresentation() { return () -> target.getName(); }

    @Override
    public UsageSearcher createUsageSearcher() { return target.createSearcher(); }

    /** A single usage is gone to at once, with no popup. */
    @Override
    public boolean navigateToSingleUsageImmediately() { return true; }

    @Override
    public void findUsages() { target.findUsages(); }

    /** A word's search has no options to set, so it goes on to the Find tool window. */
    @Override
    public void showDialog() { target.findUsages(); }

    @Override
    public ShowUsagesActionHandler withScope(GlobalSearchScope searchScope) { return new WordHandler(target, searchScope); }
  }
}

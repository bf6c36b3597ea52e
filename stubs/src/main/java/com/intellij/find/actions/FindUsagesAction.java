// Stand-in for the IDE platform: the Find Usages action: the usages of the word at the editor's caret (there are no languages here to
// tell symbols apart, so a word's usages are its whole-word occurrences in the project's files), searched in a usage view.
package com.intellij.find.actions;

import com.intellij.find.FindModel;
import com.intellij.find.impl.FindInProjectUtil;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.usages.FindUsagesProcessPresentation;
import com.intellij.usages.UsageInfo2UsageAdapter;
import com.intellij.usages.UsageSearcher;
import com.intellij.usages.UsageTarget;
import com.intellij.usages.UsageViewManager;
import com.intellij.usages.UsageViewPresentation;
import java.util.Set;

public class FindUsagesAction extends AnAction {
  @Override
  public void actionPerformed(AnActionEvent e) {
    WordTarget target = WordTarget.atCaret(e);
    if (target != null) target.findUsages();
  }

  /** A word of the project's files, as what usages are searched for. */
  static final class WordTarget implements UsageTarget {
    private final Project project;
    private final String word;

    private WordTarget(Project project, String word) {
      this.project = project;
      this.word = word;
    }

    /** The letters, digits and underscores around the caret of the event's editor; null between words. */
    static WordTarget atCaret(AnActionEvent e) {
      Editor editor = e.getData(CommonDataKeys.EDITOR);
      if (e.getProject() == null || editor == null) return null;
      CharSequence text = editor.getDocument().getCharsSequence();
      int start = editor.getCaretModel().getOffset();
      int end = start;
      while (start > 0 && Character.isJavaIdentifierPart(text.charAt(start - 1))) start--;
      while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end))) end++;
      return start < end ? new WordTarget(e.getProject(), text.subSequence(start, end).toString()) : null;
    }

    Project getProject() { return project; }

    /** Finds the word as a whole word, case-sensitive, in the project's files. */
    UsageSearcher createSearcher() {
      return processor -> {
        FindModel model = new FindModel();
        model.setStringToFind(word);
        model.setWholeWordsOnly(true);
        model.setCaseSensitive(true);
        FindInProjectUtil.findUsages(model, project, new EmptyProgressIndicator(), new FindUsagesProcessPresentation(new UsageViewPresentation()),
                                     Set.of(), info -> processor.process(new UsageInfo2UsageAdapter(info)));
      };
    }

    /** Searches the usages into a view of their own in the Find tool window. */
    void findUsages() {
      UsageViewPresentation presentation = new UsageViewPresentation();
      presentation.setTabText("Usages of " + word);
      presentation.setSearchString(word);
      UsageViewManager.getInstance(project).searchAndShowUsages(new UsageTarget[]{this}, this::createSearcher,
                                                                new FindUsagesProcessPresentation(presentation), presentation, null);
    }

    @Override
    public String getName() { return word; }

    @Override
    public ItemPresentation getPresentation() { return null; }

    @Override
    public boolean isValid() { return true; }

    @Override
    public boolean canNavigate() { return false; }

    @Override
    public void navigate(boolean requestFocus) { }
  }
}

// Stand-in for the IDE platform: a shown lookup; it holds its items and selection, tells its listeners, inserts the item chosen, and goes when the document changes unless a veto policy keeps it.
package com.intellij.codeInsight.lookup.impl;

import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.Lookup;
import com.intellij.codeInsight.lookup.LookupArranger;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupListener;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.client.ClientProjectSession;
import com.intellij.openapi.client.ClientSessionsUtil;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LookupImpl extends UserDataHolderBase implements Lookup, Disposable {
  private final Project project;
  private final Editor editor;
  private final LookupArranger arranger;
  private final ClientProjectSession session;
  private final List<LookupElement> items = new CopyOnWriteArrayList<>();
  private final List<LookupListener> listeners = new CopyOnWriteArrayList<>();
  private volatile LookupElement currentItem;
  private volatile boolean hidden;
  private volatile boolean finishing;

  public LookupImpl(Project project, Editor editor, LookupArranger arranger) {
    this.project = project;
    this.editor = editor;
    this.arranger = arranger;
    this.session = ClientSessionsUtil.INSTANCE.getCurrentSession(project);
    editor.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void documentChanged(DocumentEvent event) {
        if (!finishing && !vetoesHiding()) hide();
      }
    }, this);
  }

  private boolean vetoesHiding() {
    for (LookupImplVetoPolicy policy : LookupImplVetoPolicy.EP_NAME.getExtensionList()) {
      if (policy.vetoesHidingOnChange(this)) return true;
    }
    return false;
  }

  /** The client the lookup was shown for. */
  public ClientProjectSession getSession() { return session; }

  @Override
  public Editor getEditor() { return editor; }

  /** The editor of the file itself; there are no injected fragments here, so the same editor. */
  public Editor getTopLevelEditor() { return editor; }

  @Override
  public PsiFile getPsiFile() { return PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument()); }

  public void addItem(LookupElement item, PrefixMatcher matcher) {
    items.add(item);
    if (matcher != null) arranger.addElement(item, matcher);
  }

  /**
   * This stub returns every added item in the order it was added, whereas the platform returns the
   * items as currently sorted and filtered in the list.
   */
  @Override
  public List<LookupElement> getItems() { return new ArrayList<>(items); }

  @Override
  public LookupElement getCurrentItem() { return currentItem; }

  public void setCurrentItem(LookupElement item) {
    currentItem = item;
    for (LookupListener listener : listeners) listener.currentItemChanged(item);
  }

  public void addLookupListener(LookupListener listener) { listeners.add(listener); }

  /** Chooses the selected item: its lookup string takes the place of the word typed before the caret; the lookup closes. */
  public void finishLookup() {
    LookupElement item = currentItem;
    if (item != null && !hidden) {
      finishing = true;
      CommandProcessor.getInstance().executeCommand(project, () -> ApplicationManager.getApplication().runWriteAction(() -> insert(item)), "Choose Lookup Item", null);
      for (LookupListener listener : listeners) listener.itemSelected(item);
    }
    close(item == null);
  }

  /**
   * This stub replaces only the identifier characters just before the caret and runs no insert
   * handler, whereas the platform replaces the prefix the item's matcher matched and then runs the
   * item's insert handler.
   */
  private void insert(LookupElement item) {
    Document document = editor.getDocument();
    int caret = editor.getCaretModel().getOffset();
    int start = caret;
    while (start > 0 && Character.isJavaIdentifierPart(document.getCharsSequence().charAt(start - 1))) start--;
    document.replaceString(start, caret, item.getLookupString());
    editor.getCaretModel().moveToOffset(start + item.getLookupString().length());
  }

  public void hide() { close(true); }

  private void close(boolean canceled) {
    if (hidden) return;
    hidden = true;
    if (canceled) {
      for (LookupListener listener : listeners) listener.lookupCanceled();
    }
    LookupManager.getInstance(project).lookupHidden(this);
    Disposer.dispose(this);
  }

  @Override
  public void dispose() { hidden = true; }
}

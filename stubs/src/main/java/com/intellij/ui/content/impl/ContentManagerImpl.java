// Stand-in for the IDE platform: the tabs of a tool window: order, selection, listeners; disposed with its parent.
package com.intellij.ui.content.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.ContentManagerEvent;
import com.intellij.ui.content.ContentManagerEvent.ContentOperation;
import com.intellij.ui.content.ContentManagerListener;
import com.intellij.ui.content.ContentUI;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ContentManagerImpl implements ContentManager {
  private final boolean canCloseContents;
  private final Project project;
  private final List<Content> contents = new ArrayList<>();
  private final List<Content> selection = new ArrayList<>();
  private final List<ContentManagerListener> listeners = new CopyOnWriteArrayList<>();
  private final JPanel component = new JPanel(new BorderLayout());
  private final ContentUI ui;
  private boolean disposed;

  /** The UI is made by the factory from this manager and a supplier of the panel it may fill. */
  public ContentManagerImpl(boolean canCloseContents, Project project, Disposable parentDisposable,
                            BiFunction<ContentManager, Supplier<JComponent>, ContentUI> contentUiFactory) {
    this.canCloseContents = canCloseContents;
    this.project = project;
    this.ui = contentUiFactory.apply(this, () -> component);
    ui.setManager(this);
    if (parentDisposable != null) Disposer.register(parentDisposable, this);
  }

  public ContentManagerImpl(ContentUI ui, boolean canCloseContents, Project project) {
    this.canCloseContents = canCloseContents;
    this.project = project;
    this.ui = ui;
    ui.setManager(this);
  }

  public Project getProject() { return project; }

  public ContentUI getUI() { return ui; }

  @Override public boolean canCloseContents() { return canCloseContents; }

  @Override public JComponent getComponent() { return ui.getComponent() != null ? ui.getComponent() : component; }

  @Override public void addContent(Content content) { addContent(content, -1); }

  @Override
  public void addContent(Content content, int index) {
    int at;
    synchronized (contents) {
      if (contents.contains(content)) return;
      at = index < 0 || index > contents.size() ? contents.size() : index;
      contents.add(at, content);
    }
    if (content instanceof ContentImpl) ((ContentImpl)content).setManager(this);
    fire(l -> l.contentAdded(new ContentManagerEvent(this, content, at, ContentOperation.add)));
    if (ui.isToSelectAddedContent() || (!ui.canBeEmptySelection() && getSelectedContent() == null)) setSelectedContent(content);
  }

  @Override
  public boolean removeContent(Content content, boolean dispose) { return removeContent(content, dispose, false, false).isDone(); }

  /**
   * requestFocus and forcedFocus are ignored here; the platform moves focus to the newly selected
   * tab when asked.
   */
  @Override
  public ActionCallback removeContent(Content content, boolean dispose, boolean requestFocus, boolean forcedFocus) {
    int index = getIndexOfContent(content);
    if (index < 0) return ActionCallback.REJECTED;
    ContentManagerEvent query = new ContentManagerEvent(this, content, index, ContentOperation.remove);
    fire(l -> l.contentRemoveQuery(query));
    if (query.isConsumed()) return ActionCallback.REJECTED;
    boolean wasSelected = isSelected(content);
    if (wasSelected) removeFromSelection(content);
    synchronized (contents) { contents.remove(content); }
    fire(l -> l.contentRemoved(new ContentManagerEvent(this, content, index, ContentOperation.remove)));
    if (content instanceof ContentImpl) ((ContentImpl)content).setManager(null);
    if (dispose) Disposer.dispose(content);
    if (wasSelected && !ui.canBeEmptySelection() && getContentCount() > 0) setSelectedContent(getContent(Math.max(0, index - 1)));
    return ActionCallback.DONE;
  }

  @Override
  public void removeAllContents(boolean dispose) {
    for (Content content : getContents()) removeContent(content, dispose);
  }

  @Override public void setSelectedContent(Content content) { setSelectedContent(content, false, false, false); }

  @Override public void setSelectedContent(Content content, boolean requestFocus) { setSelectedContent(content, requestFocus, false, false); }

  @Override
  public ActionCallback setSelectedContent(Content content, boolean requestFocus, boolean forcedFocus, boolean implicit) {
    if (getIndexOfContent(content) < 0 || !ui.canChangeSelectionTo(content, implicit)) return ActionCallback.REJECTED;
    if (isSelected(content)) return ActionCallback.DONE;
    if (ui.isSingleSelection()) {
      for (Content selected : getSelectedContents()) removeFromSelection(selected);
    }
    addSelectedContent(content);
    return requestFocus ? requestFocus(content, forcedFocus) : ActionCallback.DONE;
  }

  @Override
  public void addSelectedContent(Content content) {
    synchronized (contents) {
      if (selection.contains(content)) return;
      selection.add(content);
    }
    fire(l -> l.selectionChanged(new ContentManagerEvent(this, content, getIndexOfContent(content), ContentOperation.add)));
  }

  @Override
  public void removeFromSelection(Content content) {
    synchronized (contents) {
      if (!selection.remove(content)) return;
    }
    fire(l -> l.selectionChanged(new ContentManagerEvent(this, content, getIndexOfContent(content), ContentOperation.remove)));
  }

  @Override
  public Content getSelectedContent() {
    synchronized (contents) { return selection.isEmpty() ? null : selection.get(0); }
  }

  @Override
  public Content[] getSelectedContents() {
    synchronized (contents) { return selection.toArray(new Content[0]); }
  }

  @Override
  public boolean isSelected(Content content) {
    synchronized (contents) { return selection.contains(content); }
  }

  @Override
  public Content[] getContents() {
    synchronized (contents) { return contents.toArray(new Content[0]); }
  }

  @Override
  public int getContentCount() {
    synchronized (contents) { return contents.size(); }
  }

  @Override
  public Content getContent(int index) {
    synchronized (contents) { return index >= 0 && index < contents.size() ? contents.get(index) : null; }
  }

  @Override
  public Content getContent(JComponent component) {
    for (Content content : getContents()) {
      if (content.getComponent() == component) return content;
    }
    return null;
  }

  @Override
  public int getIndexOfContent(Content content) {
    synchronized (contents) { return contents.indexOf(content); }
  }

  @Override
  public ActionCallback requestFocus(Content content, boolean forced) {
    Content target = content != null ? content : getSelectedContent();
    JComponent focusable = target == null ? null : target.getPreferredFocusableComponent();
    // The forced flag is ignored and requestFocusInWindow is used; the platform goes through its
    // focus manager and honours forced requests.
    return focusable != null && focusable.requestFocusInWindow() ? ActionCallback.DONE : ActionCallback.REJECTED;
  }

  @Override public void addContentManagerListener(ContentManagerListener listener) { listeners.add(listener); }
  @Override public void removeContentManagerListener(ContentManagerListener listener) { listeners.remove(listener); }
  @Override public boolean isDisposed() { return disposed; }

  @Override
  public void dispose() {
    if (disposed) return;
    disposed = true;
    removeAllContents(true);
    listeners.clear();
  }

  private void fire(java.util.function.Consumer<ContentManagerListener> event) {
    for (ContentManagerListener listener : listeners) event.accept(listener);
  }
}

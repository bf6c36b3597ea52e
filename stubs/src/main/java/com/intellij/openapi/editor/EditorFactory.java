// Stand-in for the IDE platform: creates and releases editors, keeps the list of them and tells the editor factory listeners.
package com.intellij.openapi.editor;

import com.intellij.codeWithMe.ClientId;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Service
public final class EditorFactory {
  private static final ExtensionPointName<EditorFactoryListener> EP_NAME =
    new ExtensionPointName<>("com.intellij.editorFactoryListener", EditorFactoryListener.class);
  private final List<Editor> editors = new CopyOnWriteArrayList<>();
  private final List<EditorFactoryListener> listeners = new CopyOnWriteArrayList<>();

  public static EditorFactory getInstance() { return ApplicationManager.getApplication().getService(EditorFactory.class); }

  public Editor createEditor(Document document, Project project, EditorKind kind) { return createEditor(document, project, null, false, kind); }

  /** The new editor belongs to the client it is created for. */
  public Editor createEditor(Document document, Project project, VirtualFile file, boolean isViewer, EditorKind kind) {
    EditorImpl editor = new EditorImpl(document, project, file, isViewer, kind);
    if (!ClientId.isLocal(ClientId.getCurrentOrNull())) ClientEditorManager.assignClientId(editor, ClientId.getCurrent());
    editors.add(editor);
    EditorFactoryEvent event = new EditorFactoryEvent(this, editor);
    for (EditorFactoryListener listener : allListeners()) listener.editorCreated(event);
    return editor;
  }

  public void releaseEditor(Editor editor) {
    if (!editors.remove(editor)) return;
    EditorFactoryEvent event = new EditorFactoryEvent(this, editor);
    for (EditorFactoryListener listener : allListeners()) listener.editorReleased(event);
    Disposer.dispose(((EditorImpl)editor).getDisposable());
  }

  /** Lays all editors out again, e.g. after the font measuring service changed. */
  public void refreshAllEditors() {
    // This only revalidates and repaints each editor's component, whereas the platform's refresh
    // also reinitialises each editor's settings.
    for (Editor editor : editors) {
      editor.getComponent().revalidate();
      editor.getComponent().repaint();
    }
  }

  public Editor[] getAllEditors() { return editors.toArray(Editor[]::new); }

  public void addEditorFactoryListener(EditorFactoryListener listener, Disposable parentDisposable) {
    listeners.add(listener);
    Disposer.register(parentDisposable, () -> listeners.remove(listener));
  }

  private List<EditorFactoryListener> allListeners() {
    List<EditorFactoryListener> result = new ArrayList<>(EP_NAME.getExtensionList());
    result.addAll(listeners);
    return result;
  }
}

// Stand-in for the IDE platform: the breadcrumbs over an editor; it works out the crumbs at the caret and tells its listeners.
package com.intellij.xml.breadcrumbs;

import com.intellij.codeInsight.breadcrumbs.FileBreadcrumbsCollector;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.components.breadcrumbs.Crumb;

import javax.swing.JPanel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the platform panel, queueUpdate works out the crumbs at once on the calling thread and
 * tells the listeners before returning, instead of scheduling the work for later.
 */
public class BreadcrumbsPanel extends JPanel implements Disposable {
  private final Editor editor;
  private final List<BreadcrumbListener> listeners = new CopyOnWriteArrayList<>();

  public BreadcrumbsPanel(Editor editor) { this.editor = editor; }

  public void addBreadcrumbListener(BreadcrumbListener listener, Disposable parentDisposable) {
    listeners.add(listener);
    Disposer.register(parentDisposable, () -> listeners.remove(listener));
  }

  /** Works out the crumbs at the caret again. */
  public void queueUpdate() {
    Project project = editor.getProject();
    VirtualFile file = editor.getVirtualFile();
    FileBreadcrumbsCollector collector = project == null || file == null ? null : FileBreadcrumbsCollector.findBreadcrumbsCollector(project, file);
    Iterable<? extends Crumb> crumbs = collector == null ? List.of() : collector.computeCrumbs(file, editor.getDocument(), editor.getCaretModel().getOffset(), true);
    for (BreadcrumbListener listener : listeners) listener.breadcrumbsChanged(crumbs);
  }

  @Override
  public void dispose() { listeners.clear(); }
}

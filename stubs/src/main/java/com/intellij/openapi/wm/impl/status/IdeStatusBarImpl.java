// Stand-in for the IDE platform: the status bar of a project: widgets by id with their anchors, and listeners.
package com.intellij.openapi.wm.impl.status;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.CustomStatusBarWidget;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarListener;
import com.intellij.openapi.wm.StatusBarWidget;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public class IdeStatusBarImpl extends JPanel implements StatusBar {
  private final Project project;
  private final Map<String, StatusBarWidget> widgets = new java.util.LinkedHashMap<>();
  private final Map<String, String> anchors = new java.util.HashMap<>();
  private final Map<String, JComponent> components = new java.util.HashMap<>();
  private final List<StatusBarListener> listeners = new CopyOnWriteArrayList<>();
  private final List<IdeStatusBarImpl> children = new CopyOnWriteArrayList<>();
  private StateFlow<FileEditor> currentEditor = StateFlowKt.MutableStateFlow(null);
  private String info;
  private boolean refreshIndication;

  public IdeStatusBarImpl(Project project) { this.project = project; }

  @Override public Project getProject() { return project; }
  @Override public JComponent getComponent() { return this; }

  @Override public void addWidget(StatusBarWidget widget) { addWidget(widget, ""); }

  @Override
  public void addWidget(StatusBarWidget widget, String anchor) {
    String id = widget.ID();
    JComponent component = widget instanceof CustomStatusBarWidget ? ((CustomStatusBarWidget)widget).getComponent() : new TextPanel();
    synchronized (widgets) {
      widgets.put(id, widget);
      anchors.put(id, anchor);
      components.put(id, component);
    }
    // Components are appended in call order and the anchor is only stored, unlike the platform,
    // which places each widget where its anchor says; a widget that is not a CustomStatusBarWidget
    // gets an empty TextPanel here, not one that shows its presentation.
    if (component != null) add(component);
    widget.install(this);
    for (StatusBarListener l : listeners) l.widgetAdded(widget, anchor);
  }

  @Override
  public void addWidget(StatusBarWidget widget, Disposable parentDisposable) { addWidget(widget, "", parentDisposable); }

  @Override
  public void addWidget(StatusBarWidget widget, String anchor, Disposable parentDisposable) {
    addWidget(widget, anchor);
    String id = widget.ID();
    Disposer.register(parentDisposable, () -> removeWidget(id));
  }

  @Override
  public void removeWidget(String id) {
    StatusBarWidget widget;
    JComponent component;
    synchronized (widgets) {
      widget = widgets.remove(id);
      anchors.remove(id);
      component = components.remove(id);
    }
    if (widget == null) return;
    if (component != null) remove(component);
    for (StatusBarListener l : listeners) l.widgetRemoved(id);
    Disposer.dispose(widget);
  }

  @Override
  public void updateWidget(String id) {
    // Only listeners hear of the update in this stub; the platform also redraws the widget's
    // component from its presentation.
    for (StatusBarListener l : listeners) l.widgetUpdated(id);
  }

  @Override
  public StatusBarWidget getWidget(String id) {
    synchronized (widgets) { return widgets.get(id); }
  }

  public Collection<StatusBarWidget> getAllWidgets() {
    synchronized (widgets) { return new ArrayList<>(widgets.values()); }
  }

  public String getWidgetAnchor(String id) {
    synchronized (widgets) { return anchors.get(id); }
  }

  public JComponent getWidgetComponent(String id) {
    synchronized (widgets) { return components.get(id); }
  }

  public void addListener(StatusBarListener listener, Disposable parentDisposable) {
    listeners.add(listener);
    Disposer.register(parentDisposable, () -> listeners.remove(listener));
  }

  /**
   * Does nothing in this stub, while the platform shows the content as a popup over the status
   * bar.
   */
  @Override public void fireNotificationPopup(JComponent content, Color backgroundColor) { }

  @Override
  public StateFlow<FileEditor> getCurrentEditor() { return currentEditor; }

  /** StateFlow is covariant, so a flow of a subtype serves as a flow of editors. */
  @SuppressWarnings("unchecked")
  public void setCurrentFileEditorFlow(StateFlow<? extends FileEditor> flow) { currentEditor = (StateFlow<FileEditor>)flow; }

  /** A status bar for another frame of the project, following the given editor flow. */
  @Override
  public StatusBar createChild(CoroutineScope coroutineScope, IdeFrame frame, StateFlow<? extends FileEditor> currentFileEditorFlow) {
    IdeStatusBarImpl child = new IdeStatusBarImpl(frame.getProject());
    child.setCurrentFileEditorFlow(currentFileEditorFlow);
    children.add(child);
    return child;
  }

  @Override
  public StatusBar findChild(Component c) {
    for (IdeStatusBarImpl child : children) {
      if (SwingUtilities.isDescendingFrom(c, child)) return child;
    }
    return SwingUtilities.isDescendingFrom(c, this) ? this : null;
  }

  /**
   * Only a flag is set and the tooltip text is ignored, while the platform shows a refresh
   * indicator.
   */
  @Override public void startRefreshIndication(String tooltipText) { refreshIndication = true; }
  @Override public void stopRefreshIndication() { refreshIndication = false; }
  @Override public String getInfo() { return info; }
  @Override public void setInfo(String info) { this.info = info; }
  @Override public void setInfo(String s, String requestor) { info = s; }
}

// Stand-in for the IDE platform: the project view: the panes registered in plugin.xml (point projectViewPane) in a card panel, one current.
package com.intellij.ide.projectView.impl;

import com.intellij.ide.SelectInTarget;
import com.intellij.ide.projectView.ProjectView;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.serviceContainer.PluginXml;
import java.awt.CardLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.swing.JComponent;
import javax.swing.JPanel;
import org.w3c.dom.Element;

/**
 * Panes come from the projectViewPane extension point, keyed by id in registration order, and the
 * last default pane, else the first, starts current; changeView ignores unknown ids and makes a
 * pane's component only when it is first shown.
 */
@Service(Service.Level.PROJECT)
public final class ProjectViewImpl extends ProjectView {
  private final Map<String, AbstractProjectViewPane> panes = new LinkedHashMap<>();
  private final JPanel component = new JPanel(new CardLayout());
  private final java.util.Set<String> shown = new java.util.HashSet<>();
  private String currentViewId;

  public ProjectViewImpl(Project project) {
    for (Element e : PluginXml.getInstance().getExtensionElements("com.intellij.projectViewPane")) {
      AbstractProjectViewPane pane = (AbstractProjectViewPane)PluginXml.instantiate(PluginXml.implementationClassName(e), project);
      panes.put(pane.getId(), pane);
      if (currentViewId == null || pane.isDefaultPane(project)) currentViewId = pane.getId();
    }
  }

  public JComponent getComponent() { return component; }

  @Override
  public synchronized AbstractProjectViewPane getProjectViewPaneById(String id) { return panes.get(id); }

  @Override
  public synchronized Collection<String> getPaneIds() { return new ArrayList<>(panes.keySet()); }

  @Override
  public synchronized String getCurrentViewId() { return currentViewId; }

  @Override
  public synchronized void changeView(String viewId) {
    AbstractProjectViewPane pane = panes.get(viewId);
    if (pane == null) return;
    if (shown.add(viewId)) component.add(pane.createComponent(), viewId);
    ((CardLayout)component.getLayout()).show(component, viewId);
    currentViewId = viewId;
  }

  public SelectInTarget getSelectInTarget(String paneId) {
    AbstractProjectViewPane pane = getProjectViewPaneById(paneId);
    return pane == null ? null : pane.createSelectInTarget();
  }

  @Override
  public void select(Object element, VirtualFile file, boolean requestFocus) {
    AbstractProjectViewPane pane = getProjectViewPaneById(getCurrentViewId());
    if (pane != null) pane.selectWithCallback(element, file, requestFocus);
  }
}

// Stand-in for the IDE platform: the tree of settings pages in the settings dialog.
package com.intellij.openapi.options.newEditor;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ex.ConfigurableWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.ui.treeStructure.SimpleNode;

public final class SettingsTreeView {
  /** A node of the tree standing for a page. */
  public static final class ConfigurableNode extends SimpleNode {
    private final Configurable configurable;

    public ConfigurableNode(SimpleNode parent, Configurable configurable) {
      super(parent);
      this.configurable = configurable;
    }

    public Configurable getConfigurable() { return configurable; }

    @Override
    public SimpleNode[] getChildren() {
      Configurable[] children = configurable instanceof Configurable.Composite composite ? composite.getConfigurables() : new Configurable[0];
      SimpleNode[] nodes = new SimpleNode[children.length];
      for (int i = 0; i < children.length; i++) nodes[i] = new ConfigurableNode(this, children[i]);
      return nodes;
    }

    @Override
    public String getName() { return configurable.getDisplayName(); }
  }

  private SettingsTreeView() { }

  /** The page a node stands for, or null. */
  public static Configurable getConfigurable(SimpleNode node) { return node instanceof ConfigurableNode n ? n.getConfigurable() : null; }

  /** The project a page belongs to: a project page's own project, else the given one. */
  public static Project prepareProject(Project project, Configurable configurable) {
    return configurable instanceof ConfigurableWrapper wrapper && wrapper.getProject() != null ? wrapper.getProject() : project;
  }
}

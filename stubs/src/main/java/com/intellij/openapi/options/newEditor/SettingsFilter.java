// Stand-in for the IDE platform: the search of the settings dialog: its text picks the pages (and options) that match, and spotlights are updated as it changes.
package com.intellij.openapi.options.newEditor;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableGroup;
import com.intellij.openapi.project.Project;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.SearchTextField;
import com.intellij.ui.treeStructure.SimpleNode;
import java.util.List;
import javax.swing.event.DocumentEvent;
import kotlinx.coroutines.CoroutineScope;

public abstract class SettingsFilter {
  private final Project project;
  private final List<? extends ConfigurableGroup> groups;
  private final SearchTextField search;

  protected SettingsFilter(Project project, List<? extends ConfigurableGroup> groups, SearchTextField search, CoroutineScope coroutineScope) {
    this.project = project;
    this.groups = groups;
    this.search = search;
    search.addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(DocumentEvent e) { updateSpotlight(false); }
    });
  }

  public Project getProject() { return project; }

  public String getFilterText() { return search.getText().trim(); }

  /** Whether the page matches the filter: no filter, or the page's name contains it (ignoring case). */
  public boolean contains(Configurable configurable) {
    // Only the page name is matched here, unlike the IDE, which also matches the page's searchable
    // options.
    String filter = getFilterText().toLowerCase();
    String name = configurable.getDisplayName();
    return filter.isEmpty() || (name != null && name.toLowerCase().contains(filter));
  }

  public List<? extends ConfigurableGroup> getGroups() { return groups; }

  protected abstract Configurable getConfigurable(SimpleNode node);

  protected abstract SimpleNode findNode(Configurable configurable);

  protected abstract void updateSpotlight(boolean now);
}

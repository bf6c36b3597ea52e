// Stand-in for the IDE platform: shows the lookup of a project (one at a time) and tells listeners when it changes.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.lookup.impl.LookupImpl;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import java.util.List;

@Service(Service.Level.PROJECT)
public final class LookupManager {
  private final Project project;
  private volatile LookupImpl activeLookup;

  public LookupManager(Project project) { this.project = project; }

  public static LookupManager getInstance(Project project) { return project.getService(LookupManager.class); }

  public LookupImpl getActiveLookup() { return activeLookup; }

  /** Hides the active lookup and shows a new one with the items, the first selected. */
  public LookupImpl showLookup(Editor editor, List<? extends LookupElement> items) {
    hideActiveLookup();
    LookupImpl lookup = new LookupImpl(project, editor, new LookupArranger());
    for (LookupElement item : items) lookup.addItem(item, null);
    if (!items.isEmpty()) lookup.setCurrentItem(items.get(0));
    activeLookup = lookup;
    project.getMessageBus().syncPublisher(LookupManagerListener.TOPIC).activeLookupChanged(null, lookup);
    return lookup;
  }

  public void hideActiveLookup() {
    LookupImpl lookup = activeLookup;
    if (lookup != null) lookup.hide();
  }

  /** Called by a lookup as it goes. */
  public void lookupHidden(LookupImpl lookup) {
    if (activeLookup != lookup) return;
    activeLookup = null;
    project.getMessageBus().syncPublisher(LookupManagerListener.TOPIC).activeLookupChanged(lookup, null);
  }
}

// Stand-in for the IDE platform: the settings being shown (a dialog or its stand-in): its groups of pages, and selecting a page.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableGroup;
import java.util.List;
import org.jetbrains.concurrency.Promise;

public abstract class Settings {
  public static final DataKey<Settings> KEY = DataKey.create("options.editor");

  private final List<? extends ConfigurableGroup> groups;

  protected Settings(List<? extends ConfigurableGroup> groups) { this.groups = groups; }

  public List<? extends ConfigurableGroup> getGroups() { return groups; }

  /** The page with this id (or class name) in the groups, or null. */
  public Configurable find(String id) {
    // Only the groups' top-level pages are searched, unlike the IDE, which also looks through the
    // sub-pages of composite pages.
    for (ConfigurableGroup group : groups) {
      for (Configurable configurable : group.getConfigurables()) {
        if (id.equals(ConfigurableVisitor.getId(configurable))) return configurable;
      }
    }
    return null;
  }

  public final Promise<? super Object> select(Configurable configurable) { return selectImpl(configurable); }

  public final Configurable getConfigurableWithInitializedUiComponent(Configurable configurable, boolean initializeUiComponentIfNotYet) {
    return getConfigurableWithInitializedUiComponentImpl(configurable, initializeUiComponentIfNotYet);
  }

  public final void checkModified(Configurable configurable) { checkModifiedImpl(configurable); }

  protected abstract Promise<? super Object> selectImpl(Configurable configurable);

  protected abstract Configurable getConfigurableWithInitializedUiComponentImpl(Configurable configurable, boolean initializeUiComponentIfNotYet);

  protected abstract void checkModifiedImpl(Configurable configurable);

  public abstract void setSearchText(String option);
}

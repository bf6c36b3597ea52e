// Stand-in for the IDE platform: core data keys.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.module.Module;
import java.awt.Component;

public class PlatformCoreDataKeys extends CommonDataKeys {
  public static final DataKey<Component> CONTEXT_COMPONENT = DataKey.create("contextComponent");
  public static final DataKey<Module> MODULE = DataKey.create("module");
  public static final DataKey<String> HELP_ID = DataKey.create("helpId");
  public static final DataKey<Object> SELECTED_ITEM = DataKey.create("selectedItem");
  public static final DataKey<Object[]> SELECTED_ITEMS = DataKey.create("selectedItems");
}

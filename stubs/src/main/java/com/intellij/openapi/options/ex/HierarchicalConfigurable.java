// Stand-in for the IDE platform: a settings page that names its parent page.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.options.Configurable;

public interface HierarchicalConfigurable extends Configurable {
  String getParentId();
}

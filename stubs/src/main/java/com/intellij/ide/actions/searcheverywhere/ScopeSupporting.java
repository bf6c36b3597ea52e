// Stand-in for the IDE platform: a Search Everywhere contributor that searches in a chosen scope.
package com.intellij.ide.actions.searcheverywhere;

import com.intellij.ide.util.scopeChooser.ScopeDescriptor;
import java.util.List;

public interface ScopeSupporting {
  ScopeDescriptor getScope();

  void setScope(ScopeDescriptor scope);

  List<ScopeDescriptor> getSupportedScopes();
}

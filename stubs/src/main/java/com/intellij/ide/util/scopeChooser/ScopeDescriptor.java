// Stand-in for the IDE platform: a search scope as offered in scope choosers, with its name, icon and colour.
package com.intellij.ide.util.scopeChooser;

import com.intellij.psi.search.GlobalSearchScope;
import java.awt.Color;
import java.util.Objects;
import javax.swing.Icon;

public class ScopeDescriptor {
  private final GlobalSearchScope scope;

  public ScopeDescriptor(GlobalSearchScope scope) { this.scope = scope; }

  public GlobalSearchScope getScope() { return scope; }

  public String getDisplayName() { return scope == null ? null : scope.getDisplayName(); }

  public Icon getIcon() { return null; }

  public Color getColor() { return null; }

  public boolean scopeEquals(GlobalSearchScope other) { return Objects.equals(scope, other); }
}

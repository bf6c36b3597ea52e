// Stand-in for the IDE platform: finds search scopes by their names.
package com.intellij.ide.util.scopeChooser;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

public final class ScopeChooserUtils {
  private ScopeChooserUtils() { }

  /** The scope of that name among the project's scopes (here the scope of all places), or null. */
  public static GlobalSearchScope findGlobalScopeByName(Project project, String scopeName) {
    GlobalSearchScope everything = GlobalSearchScope.everythingScope(project);
    return everything.getDisplayName().equals(scopeName) ? everything : null;
  }
}

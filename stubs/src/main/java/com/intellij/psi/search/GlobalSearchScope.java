// Stand-in for the IDE platform: a set of files to search in.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.function.Predicate;

public class GlobalSearchScope {
  private final String displayName;
  private final Predicate<VirtualFile> contains;

  private GlobalSearchScope(String displayName, Predicate<VirtualFile> contains) {
    this.displayName = displayName;
    this.contains = contains;
  }

  public static GlobalSearchScope everythingScope(Project project) { return new GlobalSearchScope("All Places", file -> true); }

  public boolean contains(VirtualFile file) { return contains.test(file); }

  public String getDisplayName() { return displayName; }
}

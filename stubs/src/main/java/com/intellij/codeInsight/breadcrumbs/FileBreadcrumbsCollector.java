// Stand-in for the IDE platform: works out the breadcrumbs at an offset of the files it handles.
package com.intellij.codeInsight.breadcrumbs;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.components.breadcrumbs.Crumb;

public abstract class FileBreadcrumbsCollector {
  private static final ExtensionPointName<FileBreadcrumbsCollector> EP_NAME =
    new ExtensionPointName<>("com.intellij.fileBreadcrumbsCollector", FileBreadcrumbsCollector.class);

  public abstract boolean handlesFile(VirtualFile file);

  public abstract Iterable<? extends Crumb> computeCrumbs(VirtualFile file, Document document, int offset, Boolean forcedShown);

  public static FileBreadcrumbsCollector findBreadcrumbsCollector(Project project, VirtualFile file) {
    for (FileBreadcrumbsCollector collector : EP_NAME.getExtensionList()) {
      if (collector.handlesFile(file)) return collector;
    }
    return null;
  }
}

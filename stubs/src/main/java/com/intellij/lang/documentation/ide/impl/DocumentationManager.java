// Stand-in for the IDE platform: the documentation popups and inline documentation of a project.
package com.intellij.lang.documentation.ide.impl;

import com.intellij.openapi.project.Project;
import com.intellij.platform.backend.documentation.DocumentationTarget;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public final class DocumentationManager {
  private static final DocumentationManager instance = new DocumentationManager();
  private final List<DocumentationTarget> shown = new CopyOnWriteArrayList<>();

  /**
   * The project is ignored: one shared manager, unlike the platform's per-project service.
   */
  public static DocumentationManager getInstance(Project project) { return instance; }

  /** Follows a link of inline documentation: the target it leads to is shown in the documentation popup. */
  public void navigateInlineLink(String url, Supplier<? extends DocumentationTarget> targetSupplier) {
    DocumentationTarget target = targetSupplier.get();
    DocumentationTarget linked = target == null ? null : target.resolveLink(url);
    if (linked != null) shown.add(linked);
  }

  /** The targets shown in the documentation popup, oldest first. */
  public List<DocumentationTarget> getShownTargets() { return shown; }
}

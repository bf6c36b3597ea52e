// Stand-in for the IDE platform: keeps one presentation per action, copied from its template.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Presentation;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class PresentationFactory {
  private final Map<AnAction, Presentation> presentations = Collections.synchronizedMap(new WeakHashMap<>());

  public final Presentation getPresentation(AnAction action) {
    return presentations.computeIfAbsent(action, a -> {
      Presentation presentation = a.getTemplatePresentation().clone();
      processPresentation(a, presentation);
      return presentation;
    });
  }

  /** Called once on each new presentation. */
  protected void processPresentation(AnAction action, Presentation presentation) { }
}

/*
 * A presentation factory that overrides the per-action processing hook with an empty body, so
 * presentations are left unprocessed.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.PresentationFactory

internal class BackendPresentationFactory : PresentationFactory() {
  override fun processPresentation(action: AnAction, presentation: Presentation) {
  }
}

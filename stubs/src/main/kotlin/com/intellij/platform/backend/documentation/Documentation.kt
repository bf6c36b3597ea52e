// Stand-in for the IDE platform: what documentation is shown for (a documentation target) and what it says.
package com.intellij.platform.backend.documentation

import com.intellij.model.Pointer
import com.intellij.platform.backend.presentation.TargetPresentation

interface DocumentationTarget {
  fun createPointer(): Pointer<out DocumentationTarget>

  fun computePresentation(): TargetPresentation

  /** The documentation, or null when there is none. */
  fun computeDocumentation(): DocumentationResult? = null

  /** The target a link of the documentation leads to (the IDE's link handlers), or null. */
  fun resolveLink(url: String): DocumentationTarget? = null
}

class DocumentationResult(val html: String)

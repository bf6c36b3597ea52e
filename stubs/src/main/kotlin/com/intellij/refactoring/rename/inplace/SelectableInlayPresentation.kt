// Stand-in for the IDE platform: an inlay presentation that in-place rename can select.
package com.intellij.refactoring.rename.inplace

import com.intellij.codeInsight.hints.presentation.InlayPresentation

interface SelectableInlayPresentation : InlayPresentation {
  var isSelected: Boolean
}

/*
 * Converts an editor action availability hint into its RD protocol model, carrying over the action
 * id and backend value and translating the caret condition.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.ex.util.EditorActionAvailabilityHint
import com.jetbrains.rd.ide.model.RdEditorActionAvailabilityHint
import com.jetbrains.rd.ide.model.RdEditorActionAvailabilityHintCondition

fun EditorActionAvailabilityHint.toRd(): RdEditorActionAvailabilityHint {
  // Each of the three caret conditions maps one-to-one onto its RD counterpart; the when has no
  // else branch.
  val criteriaModel = when (condition) {
    EditorActionAvailabilityHint.AvailabilityCondition.CaretInside -> RdEditorActionAvailabilityHintCondition.RdCaretInsideRangeCondition
    EditorActionAvailabilityHint.AvailabilityCondition.CaretOnEnd -> RdEditorActionAvailabilityHintCondition.RdCaretOnEndCondition
    EditorActionAvailabilityHint.AvailabilityCondition.CaretOnStart -> RdEditorActionAvailabilityHintCondition.RdCaretOnStartCondition
  }
  return RdEditorActionAvailabilityHint(actionId, criteriaModel, backend)
}

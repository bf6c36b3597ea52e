// Stand-in for the IDE platform: tells the frontend where around the caret an editor action is available.
package com.intellij.openapi.editor.ex.util

class EditorActionAvailabilityHint(val actionId: String, val condition: AvailabilityCondition, val backend: Boolean) {
  enum class AvailabilityCondition { CaretInside, CaretOnEnd, CaretOnStart }
}

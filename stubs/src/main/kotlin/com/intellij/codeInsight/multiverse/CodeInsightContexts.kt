// Stand-in for the IDE platform: the contexts a file is analyzed in (one file may belong to several modules or platforms).
package com.intellij.codeInsight.multiverse

import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.util.Key

interface CodeInsightContext

object CodeInsightContexts {
  private object Default : CodeInsightContext { override fun toString() = "defaultContext" }
  private object Any : CodeInsightContext { override fun toString() = "anyContext" }

  fun defaultContext(): CodeInsightContext = Default

  /** Marks something that belongs to every context at once. */
  fun anyContext(): CodeInsightContext = Any
}

private val CODE_INSIGHT_CONTEXT = Key.create<CodeInsightContext>("CodeInsightContext")

fun RangeMarker.getCodeInsightContext(): CodeInsightContext = getUserData(CODE_INSIGHT_CONTEXT) ?: CodeInsightContexts.defaultContext()

fun RangeMarker.setCodeInsightContext(context: CodeInsightContext) = putUserData(CODE_INSIGHT_CONTEXT, context)

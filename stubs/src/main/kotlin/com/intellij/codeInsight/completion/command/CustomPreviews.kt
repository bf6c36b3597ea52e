// Stand-in for the IDE platform: completion items (such as commands) that show their own preview.
package com.intellij.codeInsight.completion.command

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.modcommand.ActionContext

/** Implemented by an item, or an item it wraps, that can preview what choosing it does. */
interface CustomPreviewHolder {
  fun preview(context: ActionContext): IntentionPreviewInfo?
}

fun LookupElement.getCustomPreviewHolder(): CustomPreviewHolder? = `as`(CustomPreviewHolder::class.java)

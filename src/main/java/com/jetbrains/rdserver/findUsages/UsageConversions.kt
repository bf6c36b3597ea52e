package com.jetbrains.rdserver.findUsages

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.usages.TextChunk
import com.intellij.usages.Usage
import com.intellij.usages.UsageInfo2UsageAdapter
import com.intellij.usages.rules.PsiElementUsage
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rdserver.richText

/** The file a usage is in: the usage info's file, else the file of the usage's element; null for usages outside files. */
internal fun tryGetVirtualFile(usage: Usage): VirtualFile? =
  (usage as? UsageInfo2UsageAdapter)?.usageInfo?.virtualFile ?: (usage as? PsiElementUsage)?.element?.containingFile?.virtualFile

/** The chunks of a usage's text, each with its own style (the background is left out). */
internal fun Array<TextChunk>.toRichText(): RichTextModel = richText {
  // One styled run per chunk, in order, with the chunk's attributes minus background; an empty
  // array gives empty rich text.
  for (chunk in this@toRichText) append(chunk.text, chunk.simpleAttributesIgnoreBackground)
}

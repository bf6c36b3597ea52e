package com.jetbrains.rdserver.filters

import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.colors.impl.AbstractColorsScheme
import com.intellij.openapi.editor.markup.TextAttributes

/**
 * The key of the scheme whose own attributes are [attributes]: filters take their attributes from the scheme, so the
 * key can be found again by them. Null when the attributes are null or the scheme does not define them.
 */
internal fun tryRecoverKey(scheme: EditorColorsScheme, attributes: TextAttributes?): TextAttributesKey? {
  attributes ?: return null
  // Only AbstractColorsScheme exposes its directly defined attributes; other schemes give null.
  val defined = (scheme as? AbstractColorsScheme)?.directlyDefinedAttributes ?: return null
  // When several keys have equal attributes, the first in map order wins.
  return defined.entries.firstOrNull { it.value == attributes }?.let { TextAttributesKey.find(it.key) }
}

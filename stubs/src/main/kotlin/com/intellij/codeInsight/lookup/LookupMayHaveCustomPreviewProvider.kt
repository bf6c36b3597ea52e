// Stand-in for the IDE platform: tells whether the items of a lookup may have their own previews.
package com.intellij.codeInsight.lookup

import com.intellij.openapi.extensions.ExtensionPointName

interface LookupMayHaveCustomPreviewProvider {
  fun mayHaveCustomPreview(lookup: Lookup): Boolean

  companion object {
    private val EP_NAME = ExtensionPointName<LookupMayHaveCustomPreviewProvider>(
      "com.intellij.lookup.mayHaveCustomPreviewProvider", LookupMayHaveCustomPreviewProvider::class.java)

    fun mayHaveCustomPreview(lookup: Lookup): Boolean = EP_NAME.extensionList.any { it.mayHaveCustomPreview(lookup) }
  }
}

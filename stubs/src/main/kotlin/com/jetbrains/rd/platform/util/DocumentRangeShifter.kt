// Stand-in for the protocol library's IDE integration: moving offsets from an older version of a document to its current text.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.ide.model.AbstractDocumentVersion

interface IDocumentRangeShifter {
  /** Where [offset] of [version] is now, or -1 when the text around it was replaced or the version is unknown.
   * A point where text was inserted moves past it when [stickToRight]. */
  fun shiftOnePoint(version: AbstractDocumentVersion, offset: Int, stickToRight: Boolean): Int

  /** Where [range] of [version] is now, or null when it was lost, or changed inside and [allowInnerModifications] is false. */
  fun shiftRange(version: AbstractDocumentVersion, range: TextRange, allowInnerModifications: Boolean, greedyToLeft: Boolean,
                 greedyToRight: Boolean): TextRange?
}

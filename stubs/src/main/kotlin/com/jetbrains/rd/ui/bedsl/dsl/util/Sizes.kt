// Stand-in for the protocol library's UI DSL: sizes and margins of controls.
package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.BeControlSize
import com.jetbrains.ide.model.uiautomation.BeControlSizeCustom
import com.jetbrains.ide.model.uiautomation.BeControlSizePredefined
import com.jetbrains.ide.model.uiautomation.BeControlSizeType
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeMarginType
import com.jetbrains.ide.model.uiautomation.BeSize

object BeControlSizes {
  /** As large as the content needs. */
  val defaultSize: BeControlSize = BeControlSizePredefined(BeSize(BeControlSizeType.FIT_TO_CONTENT, 0), BeSize(BeControlSizeType.FIT_TO_CONTENT, 0))

  fun getCustomSize(width: Int, height: Int): BeControlSize = BeControlSizeCustom(width, height)
}

object BeMarginsBuilder {
  fun margin(left: Int, top: Int, right: Int, bottom: Int): BeMargin = BeMargin(left, top, right, bottom)

  /** The same margin on every side, in pixels of the kind's standard spacing. */
  fun allSidesMargin(type: BeMarginType): BeMargin {
    val size = when (type) {
      BeMarginType.None -> 0
      BeMarginType.DefaultIntercellSpacing -> 4
      BeMarginType.DefaultDialogMargin -> 10
    }
    return BeMargin(size, size, size, size)
  }
}

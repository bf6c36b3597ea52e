// Stand-in for the thin client's UI library: cursors and borders of Swing as control models.
package com.jetbrains.rdclient.ui.bindableUi.views.utils

import com.jetbrains.ide.model.uiautomation.BeBorder
import com.jetbrains.ide.model.uiautomation.BeCompoundBorder
import com.jetbrains.ide.model.uiautomation.BeCursor
import com.jetbrains.ide.model.uiautomation.BeEmptyBorder
import com.jetbrains.ide.model.uiautomation.BeLineBorder
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeMatteBorder
import com.jetbrains.rd.platform.colors.toModel
import java.awt.Cursor
import java.awt.Insets
import javax.swing.border.Border
import javax.swing.border.CompoundBorder
import javax.swing.border.EmptyBorder
import javax.swing.border.LineBorder
import javax.swing.border.MatteBorder

/** The cursor's kind; null for custom cursors and kinds the client has not. */
fun Cursor.toModel(): BeCursor? = when (type) {
  Cursor.DEFAULT_CURSOR -> BeCursor.DEFAULT
  Cursor.TEXT_CURSOR -> BeCursor.TEXT
  Cursor.HAND_CURSOR -> BeCursor.HAND
  Cursor.WAIT_CURSOR -> BeCursor.WAIT
  Cursor.CROSSHAIR_CURSOR -> BeCursor.CROSSHAIR
  Cursor.MOVE_CURSOR -> BeCursor.MOVE
  Cursor.E_RESIZE_CURSOR, Cursor.W_RESIZE_CURSOR -> BeCursor.RESIZE_HORIZONTAL
  Cursor.N_RESIZE_CURSOR, Cursor.S_RESIZE_CURSOR -> BeCursor.RESIZE_VERTICAL
  else -> null
}

private fun Insets.toModel() = BeMargin(left, top, right, bottom)

/** The border as a model; null for painted borders that have none (the client then draws its own). */
fun Border.toModel(): BeBorder? = when (this) {
  is CompoundBorder -> {
    val outside = outsideBorder?.toModel()
    val inside = insideBorder?.toModel()
    if (outside != null && inside != null) BeCompoundBorder(outside, inside) else outside ?: inside
  }
  is MatteBorder -> BeMatteBorder(matteColor?.toModel(), borderInsets.toModel())
  is EmptyBorder -> BeEmptyBorder(borderInsets.toModel())
  is LineBorder -> BeLineBorder(lineColor.toModel(), thickness, roundedCorners)
  else -> null
}

// Stand-in for the protocol library's client UI: Swing borders to their protocol models.
package com.jetbrains.rdclient.ui.bindableUi.views.utils

import com.jetbrains.rd.ide.model.BorderModel
import javax.swing.border.Border
import javax.swing.border.EmptyBorder

/** Empty borders, by their insets; other borders have no model. */
fun Border.toModel(): BorderModel? = (this as? EmptyBorder)?.borderInsets?.let { BorderModel(it.top, it.left, it.bottom, it.right) }

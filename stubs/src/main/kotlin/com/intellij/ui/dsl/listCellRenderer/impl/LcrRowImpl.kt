// Stand-in for the IDE platform: the list cell renderer made with the DSL: for each item the row is filled anew, as Swing labels and check boxes in a panel.
package com.intellij.ui.dsl.listCellRenderer.impl

import com.intellij.ui.dsl.listCellRenderer.LcrIconInitParams
import com.intellij.ui.dsl.listCellRenderer.LcrRow
import com.intellij.ui.dsl.listCellRenderer.LcrSwitchInitParams
import com.intellij.ui.dsl.listCellRenderer.LcrTextInitParams
import com.intellij.ui.dsl.listCellRenderer.UiDslRendererProvider
import java.awt.Color
import java.awt.Component
import java.awt.FlowLayout
import java.awt.Font
import javax.swing.Icon
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer

class LcrTextInitParamsImpl(foreground: Color, font: Font?) : LcrTextInitParams(foreground) {
  override var font: Font = font ?: Font(Font.DIALOG, Font.PLAIN, 12)
}

open class LcrRowImpl<T>(private val renderContent: (LcrRow<T>) -> Unit) : LcrRow<T>, ListCellRenderer<T> {
  private val panel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))
  private var listFont: Font? = null
  private var listForeground: Color = Color.BLACK

  /** The font of the list being rendered. */
  fun getFont(): Font? = listFont

  override fun icon(icon: Icon, init: ((LcrIconInitParams) -> Unit)?) {
    // The align chosen in init is ignored and every cell follows the previous one, unlike the
    // platform, which places cells left, centre or right.
    init?.invoke(LcrIconInitParams())
    panel.add(JLabel(icon))
  }

  override fun text(text: String, init: ((LcrTextInitParams) -> Unit)?) {
    val params = LcrTextInitParamsImpl(listForeground, listFont)
    init?.invoke(params)
    panel.add(JLabel(text).apply {
      font = params.font
      foreground = params.attributes?.fgColor ?: params.foreground
    })
  }

  override fun switch_(isOn: Boolean, init: ((LcrSwitchInitParams) -> Unit)?) {
    init?.invoke(LcrSwitchInitParams())
    panel.add(JCheckBox("", isOn))
  }

  override fun getListCellRendererComponent(list: JList<out T>, value: T, index: Int, isSelected: Boolean, cellHasFocus: Boolean): Component {
    panel.removeAll()
    listFont = list.font
    listForeground = if (isSelected) list.selectionForeground ?: Color.BLACK else list.foreground ?: Color.BLACK
    panel.background = if (isSelected) list.selectionBackground else list.background
    renderContent(this)
    return panel
  }
}

/** Makes the renderers of the list cell renderer DSL as Swing rows. */
open class DefaultUiDslRendererProvider : UiDslRendererProvider {
  override fun <T> getLcrRenderer(renderContent: (LcrRow<T>) -> Unit): ListCellRenderer<T> = LcrRowImpl(renderContent)
}

// Stand-in for the IDE platform: the list cell renderer DSL: a row of icons, texts and switches per list item.
package com.intellij.ui.dsl.listCellRenderer

import com.intellij.openapi.components.service
import com.intellij.ui.SimpleTextAttributes
import javax.swing.ListCellRenderer
import java.awt.Color
import java.awt.Font
import javax.swing.Icon

/** What every cell of a row may say about its placing. */
open class LcrInitParams {
  enum class Align { LEFT, CENTER, RIGHT }

  /** Where the cell goes in the space left; null: right after the previous cell. */
  var align: Align? = null
}

class LcrIconInitParams : LcrInitParams()

class LcrSwitchInitParams : LcrInitParams()

abstract class LcrTextInitParams(var foreground: Color) : LcrInitParams() {
  /** Attributes that override the foreground and font, as for coloured text. */
  var attributes: SimpleTextAttributes? = null

  abstract var font: Font
}

/** A row being filled for one list item. */
interface LcrRow<T> {
  enum class Gap { DEFAULT, NONE }

  fun icon(icon: Icon, init: ((LcrIconInitParams) -> Unit)? = null)

  fun text(text: String, init: ((LcrTextInitParams) -> Unit)? = null)

  fun switch_(isOn: Boolean, init: ((LcrSwitchInitParams) -> Unit)? = null)
}

/** Makes the renderers of the DSL (an application service, which the plugin may replace). */
interface UiDslRendererProvider {
  fun <T> getLcrRenderer(renderContent: (LcrRow<T>) -> Unit): ListCellRenderer<T>

  companion object {
    fun getInstance(): UiDslRendererProvider = service()
  }
}

/** A list cell renderer that fills a row for each item. */
fun <T> listCellRenderer(renderContent: LcrRow<T>.() -> Unit): ListCellRenderer<T> =
  UiDslRendererProvider.getInstance().getLcrRenderer(renderContent)

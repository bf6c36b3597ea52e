/*
 * Base provider that turns a Swing component into popup content. getPopupContent calls the
 * overridable getBeModel, which by default converts the content or yields an empty spacer for
 * null. It then marks text descendants monospace when a font is set, binds keyBoardActions against
 * initialContent and wraps the result with an optional first size. modifySettings copies keyboard
 * actions from the settings, so it must run before getPopupContent for them to take effect.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.openapi.util.Pair
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlSizeCustom
import com.jetbrains.ide.model.uiautomation.BeFontStyle
import com.jetbrains.rd.ide.model.BePopupContent
import com.jetbrains.rd.ide.model.DefaultPopupContent
import com.jetbrains.rd.ui.bedsl.withKeyboardActions
import com.jetbrains.rd.ui.bedsl.dsl.spacer
import com.jetbrains.rd.ui.bedsl.dsl.tryGetSettings
import com.jetbrains.rd.ui.bedsl.extensions.applyToLiveDescendantsOfType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.event.ActionListener
import javax.swing.JComponent
import javax.swing.KeyStroke

open class BePopupContentProvider(val initialContent: JComponent) {
  var font: Font? = null

  /**
   * Fired by the list subclass when closeOnEnter is set and an item is chosen.
   */
  val accept = Signal<Unit>()

  var finalRunnable: Runnable? = Runnable { }

  open fun getPopupContent(lifetime: Lifetime, content: JComponent?, trackOptions: TrackOptions, owner: Component? = null): BePopupContent {
    // A "FirstTimeSize" of Dimension(400, 300) becomes BeControlSizeCustom(400, 300); when it is
    // absent or not a Dimension, the initial size is null.
    val firstTimeSize = content?.getClientProperty("FirstTimeSize") as? Dimension
    val initialSize: BeControlSizeCustom? = firstTimeSize?.let { BeControlSizeCustom(it.width, it.height) }

    val beModel = getBeModel(content, trackOptions, lifetime, owner)
    // Only the presence of a font matters: its family and size are not passed on, and text always
    // gets the monospace style.
    if (font != null) {
      beModel.applyToLiveDescendantsOfType<BeAbstractText>(lifetime) {
        it.tryGetSettings()?.fontStyle?.set(BeFontStyle.MONOSPACE)
      }
    }
    val modelWithSubscriptions = beModel.withKeyboardActions(lifetime, keyBoardActions, initialContent)
    return DefaultPopupContent(modelWithSubscriptions, initialSize)
  }

  open fun modifySettings(settings: BePopupSettings) {
    this.keyBoardActions = settings.keyBoardActions
  }

  var keyBoardActions: List<Pair<ActionListener, KeyStroke>> = emptyList()

  var closeOnEnter: Boolean = false

  /**
   * Copied to the grid's select-on-mouse-over flag by the list subclass.
   */
  var autoselectOnMove: Boolean = true

  protected open fun getBeModel(content: JComponent?, trackOptions: TrackOptions, lifetime: Lifetime, owner: Component? = null): BeControl {
    return content?.toBeModel(trackOptions, lifetime) ?: spacer()
  }
}

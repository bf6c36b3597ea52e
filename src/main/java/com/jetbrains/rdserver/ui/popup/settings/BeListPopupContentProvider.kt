/*
 * Builds the client-side model of a list popup on top of the base conversion, and leaves the
 * control untouched when it holds no tree grid. Otherwise a mouse click or Enter on the grid calls
 * execute. That call fires accept when closeOnEnter is set, which modifySettings does here, or
 * else runs itemChosenRunnable. When the content is a JList and itemSelectedCallback is set, every
 * newly selected line reports the Swing list's selected value. The scroll and hover flags are read
 * only inside getBeModel, so they must be set before it runs.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.Consumer
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeCursor
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.ui.bedsl.dsl.withCursor
import com.jetbrains.rd.ui.bedsl.extensions.applyToLiveDescendantsOfType
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.BeControlsFeelLuckyUiMarker
import java.awt.Component
import javax.swing.JComponent
import javax.swing.JList

open class BeListPopupContentProvider<T : Any>(
  component: JComponent
) : BePopupContentProvider(component) {
  var namerForFiltering: com.intellij.util.Function<in T, String>? = null

  var filterAlwaysVisible: Boolean = false

  override fun getBeModel(content: JComponent?, trackOptions: TrackOptions, lifetime: Lifetime, owner: Component?): BeControl {
    val beControl = super.getBeModel(content, trackOptions, lifetime, owner)
    // Only the first tree grid is wired; with none, the base control comes back without the hand
    // cursor.
    val beList = beControl.descendantsOfType<BeTreeGrid>().firstOrNull() ?: return beControl
    val list = content as? JList<*>
    if (list != null && itemSelectedCallback != null) {
      // The callback is registered only if itemSelectedCallback is non-null when the model is
      // built; setting it later has no effect on this control.
      beList.applyToLiveDescendantsOfType<BeTreeGridLine>(lifetime) { line ->
        line.isSelected.advise(lifetime) {
          // The value comes from the Swing list's current selection, not from the line itself, and
          // a null selection is skipped; only a change to selected calls the callback.
          val selectedElement = list.selectedValue ?: return@advise
          if (it) {
            @Suppress("UNCHECKED_CAST")
            itemSelectedCallback?.consume(selectedElement as T)
          }
        }
      }
    }
    beList.configuration.infiniteCycleScroll.set(true)
    // Click and Enter share one path, so both either close through accept or run the chosen-item
    // runnable.
    beList.mouseClicked.advise(lifetime) {
      this.execute(trackOptions.session)
    }
    beList.enter.advise(lifetime) {
      this.execute(trackOptions.session)
    }
    // With the default of true, the grid scrolls to the preselected entry.
    if (shouldScrollToPreselectedValue) beList.configuration.autoScroll.set(BeScrollSettings.AUTOSCROLL_TO_SELECTION)
    beList.configuration.selectOnMouseOver.set(autoselectOnMove)
    return beControl.withCursor(BeCursor.HAND)
  }

  var itemSelectedCallback: com.intellij.util.Consumer<in T>? = null

  var shouldScrollToPreselectedValue = true

  /**
   * Unlike the base version, this does not copy keyboard actions from the settings; it forces
   * focus and makes execute fire accept.
   */
  override fun modifySettings(settings: BePopupSettings) {
    settings.requestFocus = true
    this.closeOnEnter = true
  }

  private fun execute(session: ClientAppSession) {
    if (closeOnEnter) accept.fire(Unit)
    else {
      // The runnable runs through the session's helper with a controls marker, and only when
      // closeOnEnter is false.
      BackendFeelLuckyUiHelper.getInstance(session).tryExecuteWithUiInteractionMarker(BeControlsFeelLuckyUiMarker()) {
        itemChosenRunnable?.run()
      }
    }
  }

  /**
   * A callback to handle the chosen items of a multi-select control.
   */
  var itemsChosenCallBack: Consumer<in Set<T>>? = null

  /**
   * A callback to handle the chosen item of a single-select control.
   */
  var itemChosenCallBack: Consumer<in T>? = null

  var autoSelectIfEmpty = false

  /**
   * Used by execute only when closeOnEnter is false.
   */
  var itemChosenRunnable: Runnable? = null
}

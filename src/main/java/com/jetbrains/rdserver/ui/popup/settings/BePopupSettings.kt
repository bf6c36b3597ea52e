/*
 * Holds a popup's settings for one client session and turns an AbstractPopup and its content into
 * a BeAbstractPopup model. getBeModel converts the toolbars and footer with toBeModel and adds a
 * pin button when a pin callback is set. getModelPopupSettings copies the flags into
 * BeAbstractPopupSettings. Closing runs through the model's result property: accept from the
 * content provider sets OK, OK records the ok flag and queues okHandler, then moves to CANCEL, and
 * CANCEL asks cancelCallback whether to move to CLOSE or back to NONE.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.icons.AllIcons
import com.intellij.ide.IdeBundle
import com.intellij.openapi.actionSystem.impl.PopupShowingTimeTracker
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.popup.ActiveIcon
import com.intellij.openapi.ui.popup.IconButton
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Pair
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.ActiveComponent
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.popup.WizardPopup
import com.intellij.ui.popup.list.ListPopupWrapper
import com.intellij.util.BooleanFunction
import com.intellij.util.Processor
import com.intellij.util.ui.EmptyIcon
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeSpacer
import com.jetbrains.ide.model.uiautomation.DialogLayoutPersistenceMode
import com.jetbrains.ide.model.uiautomation.DialogModality
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.BeAbstractPopupSettings
import com.jetbrains.rd.ide.model.BePopupContent
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.ui.bedsl.button
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.setText
import com.jetbrains.rd.ui.bedsl.dsl.util.BeControlSizes
import com.jetbrains.rd.ui.bedsl.extensions.addElement
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.awt.Component
import java.awt.Dimension
import java.awt.event.ActionListener
import java.awt.event.KeyEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.KeyStroke

class BePopupSettings(val session: ClientAppSession) {
  var keyBoardActions: List<Pair<ActionListener, KeyStroke>> = emptyList()
  var titleIcon: ActiveIcon = ActiveIcon(EmptyIcon.ICON_0)
  var title: BeLabel? = null
  var leftToolbarComponent: Component? = null
  var rightToolbarComponent: ActiveComponent? = null
  var footer: JComponent? = null
  var adText: String? = ""
  var requestFocus: Boolean = false
  var focusable: Boolean = true
  var movable: Boolean = false
  var isModal: Boolean = true
  /**
   * A copy-on-write list, so listeners can be added or removed while the list is being iterated
   * without a ConcurrentModificationException.
   */
  val popupListeners: MutableList<JBPopupListener> = CopyOnWriteArrayList()
  /**
   * Defaults to a no-op; on OK it is composed to run ahead of the content provider's existing
   * finalRunnable.
   */
  var okHandler: Runnable? = Runnable {}
  /**
   * Becomes true only when an OK result is handled on the UI thread while the session is still
   * alive.
   */
  var ok: Boolean = false
  var pinCallback: Processor<in JBPopup>? = null
  var cancelCallback: Computable<Boolean>? = null
  var cancelIconButton: IconButton? = null
  var cancelKeyEnabled: Boolean = true
  var cancelOnWindowDeactivation: Boolean = true
  var cancelOnClickOutside: Boolean = true
  var cancelOnOtherWindowOpen: Boolean = true
  var context: BePopupPositionContext? = null

  /** Do not take into account the height of the title pane showing when set the location of the popup */
  var ignoreHeaderSizeInPositioning: Boolean = false
  var useKeyForXYLocation: Boolean = false
  var dimensionServiceKey: String? = null
  var minimumSize: Dimension? = null
  var stretchToOwnerWidth: Boolean = false
  var stretchToOwnerHeight: Boolean = false
  var resizable: Boolean = true
  var speedSearchAlwaysShown: Boolean = false
  var speedSearchEmptyText: String? = null
  var size: Dimension? = null

  /**
   * Reading this before it is assigned throws UninitializedPropertyAccessException.
   */
  lateinit var keyEventHandler: BooleanFunction<in KeyEvent>
  var owner: Component? = null

  fun getBeModel(lifetime: Lifetime, popup: AbstractPopup, contentProvider: BePopupContentProvider): BeAbstractPopup  {
    val contentComponent = popup.component
    val trackOptions = TrackOptions(session, conversionContext = BeConversionContext.POPUP)
    val content: BePopupContent = contentProvider.getPopupContent(lifetime, contentComponent, trackOptions, owner)
    contentComponent?.putClientProperty("THIN_CLIENT", true)
    // A missing left toolbar becomes an empty BeSpacer, so the model always receives a control.
    val leftToolbar = this.leftToolbarComponent?.let {
      toBeModel(it, trackOptions, lifetime)
    } ?: BeSpacer()
    val rightToolbarBeControl = this.rightToolbarComponent?.component?.let {
      toBeModel(it, trackOptions, lifetime)
    }
    // The right toolbar must be a BeGrid so that the pin button can be appended with addElement.
    // Any other control is wrapped in a one-column horizontal grid, and a missing toolbar gives an
    // empty grid.
    val rightToolbar = if (rightToolbarBeControl is BeGrid) {
      rightToolbarBeControl
    }
    else {
      rightToolbarBeControl?.let {
        horizontalGrid {
          column {
            it
          }
        }
      } ?: horizontalGrid {  }
    }

    // The button reads pinCallback again when clicked, so setting the field to null later makes
    // the click do nothing. Without a project, the generic open-in-tool-window icon is used.
    pinCallback?.let {
      val icon = popup.project?.let {
        ToolWindowManager.getInstance(it).showInFindToolWindowIcon
      } ?: AllIcons.General.OpenInToolWindow
      rightToolbar.addElement(button(icon.toModel(), lifetime, IdeBundle.message("show.in.find.window.button.name")) {
        pinCallback?.process(popup)
      })
    }

    val footer = this.footer?.let {
      toBeModel(it, trackOptions, lifetime)
    } ?: BeSpacer()
    val measureShowingTime = PopupShowingTimeTracker.isTrackedPopup(popup)
    val bePopup = BeAbstractPopup(
      protocolId = popup.project?.getRdProjectId(),
      content = content,
      title = title,
      leftToolbar = leftToolbar,
      rightToolbar = rightToolbar,
      footer = footer,
      settings = getModelPopupSettings(contentProvider),
      shouldMeasureShowingTime = measureShowingTime
    )

    // With no dimensionServiceKey, the control id is the empty string.
    bePopup.controlId.value = dimensionServiceKey ?: ""
    bePopup.focusable.set(focusable)

    // Without a position context, only a warning is logged and the model's context is left unset.
    context?.let {
      bePopup.context.set(it)
    } ?: logger.warn("Popup context is missing")

    // A null minimumSize sets the model value to null and does not skip the set.
    bePopup.minimumSize.set(minimumSize?.let { BeControlSizes.getCustomSize(it.width, it.height) })

    // Result transitions, traced: accept sets OK, and the OK branch sets CANCEL. The CANCEL branch
    // then sets CLOSE, or NONE if cancelCallback returns false. Once the previous value is CLOSE,
    // any later change is ignored.
    bePopup.result.set(DialogResult.NONE)
    bePopup.result.adviseWithPrev(lifetime) { prev, curr ->
      if (prev.asNullable != DialogResult.CLOSE) {
        when(curr) {
          DialogResult.OK -> {
            // The work is deferred to the UI thread, and the session is checked again there
            // because it may be disposed by the time the work runs.
            invokeLater {
              if (session.isDisposed)
                return@invokeLater
              ok = true
              // okHandler runs first and then whatever finalRunnable held before, and either one
              // may be null.
              contentProvider.finalRunnable = composeRunnables(okHandler, contentProvider.finalRunnable)
              // Moving to CANCEL sends OK through the same close path, so cancelCallback is
              // consulted after OK as well.
              bePopup.result.set(DialogResult.CANCEL)
            }
          }
          DialogResult.CANCEL -> {
            invokeLater {
              if (session.isDisposed)
                return@invokeLater
              // A null callback, or one returning true, closes the popup. Only an explicit false
              // keeps it open by resetting the result to NONE.
              bePopup.result.set(if (cancelCallback?.compute() == false) DialogResult.NONE else DialogResult.CLOSE)
            }
          }
          DialogResult.NONE, DialogResult.CLOSE -> {}
        }
      }
    }
    contentProvider.accept.advise(lifetime) {
      bePopup.result.set(DialogResult.OK)
    }
    (popup as? ListPopupWrapper)?.basePopup.let {
      (it as? WizardPopup)?.setOkHandler {
        // A wizard popup's own ok handler sets CLOSE directly, so it skips the OK and CANCEL
        // steps.
        bePopup.result.set(DialogResult.CLOSE)
      }
    }

    return bePopup
  }

  private fun getModelPopupSettings(contentProvider: BePopupContentProvider): BeAbstractPopupSettings {
    val persistenceMode =
      when {
        // Persistence mode: a key with useKeyForXYLocation gives SIZE_AND_POSITION, a key alone
        // gives SIZE, and no key gives NONE.
        dimensionServiceKey != null && useKeyForXYLocation -> DialogLayoutPersistenceMode.SIZE_AND_POSITION
        dimensionServiceKey != null -> DialogLayoutPersistenceMode.SIZE
        else -> DialogLayoutPersistenceMode.NONE
      }

    val modality = if (isModal) DialogModality.MODAL else DialogModality.NON_MODAL
    val closeOnEnter = contentProvider.closeOnEnter
    // persistByDefault is taken from resizable, and closeWithEnter comes from the content provider
    // rather than from this class.
    return BeAbstractPopupSettings(
      advertiseText = adText,
      requestFocus = requestFocus,
      persistByDefault = resizable,
      movable = movable,
      closeWithEnter = closeOnEnter,
      cancelWithEscape = cancelKeyEnabled,
      cancelOnFocusLost = cancelOnWindowDeactivation,
      cancelOnClickOutside = cancelOnClickOutside,
      cancelOnOtherWindowOpen = cancelOnOtherWindowOpen,
      ignoreHeaderSizeInPositioning = ignoreHeaderSizeInPositioning,
      isSpeedSearchAlwaysShown = speedSearchAlwaysShown,
      speedSearchDefaultInputText = speedSearchEmptyText,
      modality = modality,
      persistenceMode = persistenceMode,
      stretchToOwnerWidth = stretchToOwnerWidth,
      stretchToOwnerHeight = stretchToOwnerHeight,
    )
  }

  fun setTitle(titleText: String?) {
    // Null text is ignored and any existing label is kept. The label is created once and then only
    // has its text replaced.
    if (titleText == null) return
    if (title == null) {
      title = label()
    }
    title!!.setText(titleText)
  }

  /**
   * Returns the non-null one when either is null. If r1 throws, r2 still runs, any failure from r2
   * is attached to r1's exception as suppressed, and r1's exception is rethrown. If r1 succeeds,
   * an exception from r2 propagates unchanged.
   */
  private fun composeRunnables(r1: Runnable?, r2: Runnable?): Runnable? {
    if (r1 == null) return r2
    if (r2 == null) return r1
    return Runnable {
      try {
        r1.run()
      } catch (ex: Throwable) {
        try {
          r2.run()
        } catch (ex2: Throwable) {
          ex.addSuppressed(ex2)
        }
        throw ex
      }
      r2.run()
    }
  }
}

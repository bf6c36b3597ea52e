/*
 * A per-session service that holds the marker of the action currently running and answers how
 * popups, modal dialogs and message boxes should be handled. A marker is installed for the
 * duration of a block: the strict variant refuses nesting, while the try variant overwrites. Both
 * clear the marker in a finally block. A separate flag set by allowComponentPopup overrides every
 * popup decision. With no marker, decisions fall back to ModalUIShowPolicy and registry flags.
 */
package com.jetbrains.rdserver.ui.feelLuckUi

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rdserver.lux.util.isDirectTransferAvailable

class BackendFeelLuckyUiHelper(private val session: ClientAppSession) {

  /**
   * This is null outside a marker block, and the null state selects the policy-based fallbacks
   * below.
   */
  private var currentMarker: FeelLuckyUiMarker? = null
  private var convertPopup = false

  fun <T> executeWithUiInteractionMarker(marker: FeelLuckyUiMarker, block: () -> T) = try {
    // A nested call fails here, before the marker is replaced, so the outer marker stays in place.
    require(currentMarker == null) { "Expected marker is empty, but actual is $currentMarker." }
    currentMarker = marker
    block()
  }
  finally {
    // The marker is cleared even if the block throws.
    currentMarker = null
  }

  /**
   * Converts and shows every popup requested while [block] runs.
   */
  fun <T> allowComponentPopup(block: () -> T) = try {
    convertPopup = true
    block()
  }
  finally {
    // The flag is reset to false rather than to its previous value, so an inner call also ends the
    // flag for an enclosing call.
    convertPopup = false
  }

  fun mayShowPopup(): PopupShowOption {
    return if (convertPopup) {
      PopupShowOption.ConvertAndShow
    }
    else {
      // A marker's own choice wins unless it is FallbackToDefault. Example: the marker answers
      // FallbackToDefault, direct transfer is unavailable and the registry flag is off, so the
      // result is Forbid.
      currentMarker?.mayShowPopup()?.let {
        if (it != PopupShowOption.FallbackToDefault) {
          return it
        }
      }
      mayShowPopupByDefault()
    }
  }

  private fun mayShowPopupByDefault(): PopupShowOption {
    // When direct transfer is available, the popup is left to default handling instead of being
    // converted.
    return if (isDirectTransferAvailable(session)) {
      PopupShowOption.FallbackToDefault
    }
    else when (Registry.`is`("codeWithMe.popups.convert.and.show.all")) {
      true -> PopupShowOption.ConvertAndShow
      else -> PopupShowOption.Forbid
    }
  }

  fun maySkipModalDialog(dialogWrapper: DialogWrapper) : ModalDialogSilentOption {
    // The session policy and the registry flag are checked before the marker, so either one can
    // force Show whatever the marker says.
    if (ModalUIShowPolicy.canShowModalUI(session)) {
      return ModalDialogSilentOption.Show
    }

    if (Registry.`is`("codeWithMe.modal.dialogs.show.all")) return ModalDialogSilentOption.Show

    val marker = currentMarker
    if (marker == null) {
      // A dialog without a title is matched as an empty string.
      val reason = ModalUIShowPolicy.maySkipModalDialog(dialogWrapper.title ?: "")
      return reason
    }
      else {
      val maySkipModalDialog = marker.maySkipModalDialog()
      if (backendFeelLuckyUiLogger.isTraceEnabled) {
        backendFeelLuckyUiLogger.trace("Current marker is $marker, MaySkipModalDialog = $maySkipModalDialog.")
      }
      return maySkipModalDialog
    }
  }

  fun mayUseDefaultValueInMessageBox(title: String?) : Boolean{
    // Owner sessions are rejected with an error log and get false.
    if (session.isOwner) {
      backendFeelLuckyUiLogger.error("Shouldn't be used for owner")
      return false
    }
    val marker = currentMarker
    if (marker == null) {
      return ModalUIShowPolicy.mayUseDefaultValueInMessageBox(title)
    } else {
      val mayUseDefaultValueInMessageBox = marker.mayUseDefaultValueInMessageBox()
      if (backendFeelLuckyUiLogger.isTraceEnabled)
        backendFeelLuckyUiLogger.trace("Current marker is $marker, mayUseDefaultValueInMessageBox = $mayUseDefaultValueInMessageBox.")
      return mayUseDefaultValueInMessageBox
    }
  }

  fun <T> tryExecuteWithUiInteractionMarker(marker: FeelLuckyUiMarker, block: () -> T): T {
    return try {
      when (backendFeelLuckyUiLogger.isTraceEnabled) {
        true -> backendFeelLuckyUiLogger.trace("Current marker is $currentMarker but new was requested $marker.")
        else -> {}
      }

      // The marker replaces any existing one without a check. Afterwards it is cleared to null,
      // not restored, so an outer marker is lost once this returns.
      currentMarker = marker
      block()
    }
    finally {
      currentMarker = null
    }
  }

  companion object {
    private val backendFeelLuckyUiLogger = logger<BackendFeelLuckyUiHelper>()
    fun getInstance(session: ClientAppSession): BackendFeelLuckyUiHelper {
      // This throws if the session is not a ClientSession or the service is not registered.
      return ((session as ClientSession).getService(BackendFeelLuckyUiHelper::class.java) ?: error("Can't find service for $session"))
    }
  }


}

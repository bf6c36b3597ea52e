/*
 * Forwards color chooser requests to a remote client by adding a ColorChooserSession to the
 * protocol's color chooser model and listening to its color change and close signals. Both the
 * dialog and popup paths first require file write access, and otherwise only notify the project
 * session. The dialog path blocks, flushing the protocol scheduler until the close signal fills a
 * FutureResult, then removes its session. The popup path returns at once and removes its session
 * when the client reports it closed.
 */
package com.jetbrains.rdserver.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.intellij.ui.ClientColorChooserService
import com.intellij.ui.ColorPickerListener
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.picker.ColorListener
import com.intellij.ui.picker.ColorPickerPopupCloseListener
import com.intellij.util.concurrency.FutureResult
import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.ide.model.ColorChooserParam
import com.jetbrains.rd.ide.model.ColorChooserSession
import com.jetbrains.rd.ide.model.ColorPickerType
import com.jetbrains.rd.ide.model.getColorChooserModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.colors.toColor
import com.jetbrains.rd.platform.colors.toModel
import com.jetbrains.rd.protocol.PermittedModalityProtocolEntities
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.permissions.PermissionInteractionManager

import java.awt.Color
import java.awt.Component

class RemoteColorChooserService(private val session: ClientAppSession) : ClientColorChooserService, Disposable {
  /**
   * Resolved once at construction and shared by every request from this client session.
   */
  private val protocol = session.getProtocol()

  override fun showDialog(
    project: Project?,
    parent: Component,
    caption: String?,
    preselectedColor: Color?,
    enableOpacity: Boolean,
    listeners: List<ColorPickerListener>,
    opacityInPercent: Boolean
  ): Color? {
    // Returns null without access, the same result as a dialog closed with no color.
    if (colorChooserIsForbidden()) {
      notifyNotPermitted(project)
      return null
    }

    val colorChooserModel = protocol.getColorChooserModel()
    val colorPickerParams = ColorChooserParam(
      caption,
      (preselectedColor)?.toModel(),
      enableOpacity,
      opacityInPercent,
      ColorPickerType.DIALOG)

    val colorChooserSession = ColorChooserSession(
      null,
      colorPickerParams
    )

    // Lifetime comes from this service as a Disposable, so the subscriptions below are not ended
    // when the call returns.
    val lifetime = createLifetime()

    colorChooserSession.colorChanged.advise(lifetime) { rgbaColor ->
      val color = rgbaColor?.toColor()
      listeners.forEach { it.colorChanged(color) }
    }

    // Bridges the asynchronous close signal to the blocking loop below; it may hold null if the
    // client closes without a color.
    val result = FutureResult<Color?>()
    colorChooserSession.closed.advise(lifetime) { rgbaColor ->
      val color = rgbaColor?.toColor()
      listeners.forEach { it.closed(color) }
      result.set(color)
    }

    // Subscriptions are attached before the session is added to the model, so signals sent after
    // the client sees the session have handlers.
    colorChooserModel.colorChooserSessions.add(colorChooserSession)

    // Modality pumping for the model is permitted only inside this block, which ends that
    // permission when the loop exits.
    Lifetime.using { modalityPumpingLifetime ->
      PermittedModalityProtocolEntities.instance.allowAnyModalityPumpingUnder(modalityPumpingLifetime, colorChooserModel)
      // keep pumping the protocol until the client reports the dialog closed
      while (!result.isDone) {
        // Flushing runs queued protocol messages on this thread, which is how the closed handler
        // above gets to set the result.
        protocol.scheduler.flush()
        Thread.sleep(0)
      }
    }

    // Removed only after the result is known, so the model stops holding a finished dialog.
    colorChooserModel.colorChooserSessions.remove(colorChooserSession)

    return result.get()
  }

  override fun showPopup(
    project: Project?,
    currentColor: Color?,
    listener: ColorListener,
    location: RelativePoint?,
    showAlpha: Boolean,
    showAlphaAsPercent: Boolean,
    popupCloseListener: ColorPickerPopupCloseListener?
  ) {
    // The location is ignored and opacity is never shown as a percentage in this overload.
    showPopupInternal(project, currentColor, listener, showAlpha, false, popupCloseListener)
  }

  override fun showPopup(
    project: Project?,
    currentColor: Color?,
    editor: Editor?,
    listener: ColorListener,
    showAlpha: Boolean,
    showAlphaAsPercent: Boolean,
    popupCloseListener: ColorPickerPopupCloseListener?
  ) {
    // The editor argument is not used.
    showPopupInternal(project, currentColor, listener, showAlpha, showAlphaAsPercent, popupCloseListener)
  }

  private fun showPopupInternal(
    project: Project?,
    currentColor: Color?,
    colorListener: ColorListener,
    enableOpacity: Boolean,
    opacityInPercent: Boolean,
    popupCloseListener: ColorPickerPopupCloseListener?
  ) {
    if (colorChooserIsForbidden()) {
      notifyNotPermitted(project)
      return
    }

    val params = ColorChooserParam(
      null,
      (currentColor)?.toModel(),
      enableOpacity,
      opacityInPercent,
      ColorPickerType.POPUP)

    val lifetime = createLifetime()

    val model = protocol.getColorChooserModel()

    ColorChooserSession(project?.getRdProjectId(), params).apply {
      colorChanged.advise(lifetime) { rgbaColor ->
        val color = rgbaColor?.toColor()
        colorListener.colorChanged(color, null)
      }

      closed.advise(lifetime) {
        popupCloseListener?.onPopupClosed()
        // The popup call has already returned, so the session is removed here when the client
        // closes it.
        model.colorChooserSessions.remove(this)
      }

      model.colorChooserSessions.add(this)
    }
  }

  private fun notifyNotPermitted(project: Project?) {
    // Without a project there is no project session to notify, so nothing is shown.
    val projectSession = if (project != null)
      session.getProjectSession(project)
    else
      return

    if (projectSession != null) {
      PermissionInteractionManager.notifyNotPermitted(projectSession, SplitBackendBundle.message("action.show.color.picker.text"), AccessRequirements.of(FileAccessLevel.FullAccess))
    }
  }

  private fun colorChooserIsForbidden()=
    !ClientPermissionManager.getInstance(session).hasFileWriteAccess()

  override fun dispose() { }
}

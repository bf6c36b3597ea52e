/*
 * Builds a remote LxFrame model for an AWT Frame and lets callers update that model's title and
 * resizable properties. The create method gathers the owner reference, creation stack, project id
 * and frame class name, and marks the layout as Frontend. Dialog adapters subclass this type and
 * reuse its setters on their own model. Each setter logs the old and new values, traces the
 * calling stack, and then sets the model property.
 */
package com.jetbrains.rdserver.lux.adapter

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.diagnostic.traceThrowable
import com.intellij.openapi.wm.impl.IdeFrameImpl
import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.ide.model.LxFrame
import com.jetbrains.rd.ide.model.LxFrameInfo
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.lux.util.getCreationStack

import java.awt.Frame
import java.awt.Window

import javax.swing.JComponent
import javax.swing.RootPaneContainer

import org.jetbrains.annotations.Nls

open class LuxFrameAdapter protected constructor(
  lifetime: Lifetime,
  private val frameModel: LxFrame,
  window: Window,
) : LuxWindowAdapter(lifetime, frameModel, window) {
  companion object {
    fun create(frame: Frame): LuxFrameAdapter {
      val parent = LuxHostService.getInstance().wrapWindowToLxRef(frame.getOwner())
      // Frames that are not RootPaneContainers, or that have no creation stack, record an empty
      // string.
      val creationStack = if (frame is RootPaneContainer) (frame.contentPane as? JComponent).getCreationStack() ?: "" else ""
      // The project comes from the frame's data context and can be null, in which case LxFrameInfo
      // receives a null project id.
      val project = DataManager.getInstance().getDataContext(frame).getData(CommonDataKeys.PROJECT)
      val isIdeFrame = frame is IdeFrameImpl
      val info = LxFrameInfo(isIdeFrame, project?.getRdProjectId(), creationStack, frame.javaClass.simpleName)

      val frameModel = LxFrame(
        parent,
        allowInputMethods = false,
        alwaysOnTop = false,
        autoRequestFocus = false,
        roundedCornerParams = frame.getRoundedCornerParams(),
        layoutSource = LuxLayoutSource.Frontend,
        visible = true,
        info = info
      )
      // Unlike the dialog path, nothing here copies the frame's title or resizability into the
      // model.
      return LuxFrameAdapter(LuxHostService.getInstance().lifetime, frameModel, frame)
    }
  }

  fun setTitle(@Nls title: String?) {
    // valueOrNull lets the log show a title that has not been set yet without failing.
    LuxComponentAdapter.logger.trace { "Set title. Old value: ${frameModel.title.valueOrNull}. New value: $title. Node: ${frameModel.location}" }
    // The lambda builds a fresh Throwable, so the caller's stack is recorded only when that trace
    // level is on.
    LuxComponentAdapter.paranoidLogger.traceThrowable { Throwable() }
    // A null title is stored as an empty string, because the model title is not nullable here.
    frameModel.title.set(title ?: "")
  }

  fun setResizable(r: Boolean) {
    LuxComponentAdapter.logger.trace { "Set resizable. Old value: ${frameModel.resizable.valueOrNull}. New value: $r. Node: ${frameModel.location}" }
    LuxComponentAdapter.paranoidLogger.traceThrowable { Throwable() }
    frameModel.resizable.set(r)
  }
}

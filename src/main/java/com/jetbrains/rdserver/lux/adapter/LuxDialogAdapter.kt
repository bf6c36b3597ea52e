/*
 * Turns an AWT Dialog into a remote LxDialog model and wraps it in a frame adapter. The create
 * method gathers the owner reference, creation stack, modality, decoration and corner shape, and
 * the constructor passes the model to LuxFrameAdapter as its frame model. The init block then
 * copies the dialog's title and resizability into that same model.
 */
package com.jetbrains.rdserver.lux.adapter

import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.ide.model.LxDialog
import com.jetbrains.rd.ide.model.LxDialogInfo
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.lux.util.getCreationStack

import java.awt.Dialog

import javax.swing.JComponent
import javax.swing.RootPaneContainer

class LuxDialogAdapter private constructor(
  lifetime: Lifetime,
  private val dialogModel: LxDialog,
  internal val dialog: Dialog,
) : LuxFrameAdapter(lifetime, dialogModel, dialog) {
  /**
   * This runs after the superclass constructor, so setTitle and setResizable write into the
   * LxDialog passed up as the frame model.
   */
  init {
    setTitle(dialog.title)
    setResizable(dialog.isResizable)
  }

  companion object {
    fun create(dialog: Dialog): LuxDialogAdapter {
      val parent = LuxHostService.getInstance().wrapWindowToLxRef(dialog.owner)
      // getCreationStack is called on a nullable receiver, so it still runs when the dialog has no
      // JComponent content pane.
      val creationStack = ((dialog as? RootPaneContainer)?.rootPane?.contentPane as? JComponent).getCreationStack()
      val info = LxDialogInfo(creationStack, dialog.javaClass.simpleName)
      val dialogModel = LxDialog(
        dialog.isModal,
        dialog.isUndecorated,
        parent,
        allowInputMethods = false,
        autoRequestFocus = false,
        minimumSizeEnabled = false,
        roundedCornerParams = dialog.getRoundedCornerParams(),
        layoutSource = LuxLayoutSource.Backend,
        visible = true,
        info = info
      )
      // Every dialog adapter gets the host service's lifetime, not a lifetime of its own.
      return LuxDialogAdapter(LuxHostService.getInstance().lifetime, dialogModel, dialog)
    }
  }

  /**
   * This reads the modality captured in the model at creation, not the live Dialog flag.
   */
  val isModal get() = dialogModel.modality
}

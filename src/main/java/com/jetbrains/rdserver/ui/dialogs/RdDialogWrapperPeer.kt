package com.jetbrains.rdserver.ui.dialogs

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.DialogWrapperPeer
import com.jetbrains.rd.ide.model.RdProjectId
import java.awt.Container
import java.util.concurrent.CompletableFuture
import javax.swing.JRootPane

/**
 * The window of a dialog opened for a client: it has no window on the host; showing it hands the
 * dialog to [HostDialogsRegistry], which shows it on the client or settles it by the feel-lucky policy.
 */
internal class RdDialogWrapperPeer(
  private val session: ClientAppSession,
  private val projectId: RdProjectId?,
  private val wrapper: DialogWrapper,
  ideModalityType: DialogWrapper.IdeModalityType,
) : DialogWrapperPeer() {
  /**
   * Holds the dialog's content; no host window is ever made for it.
   */
  private val rootPane = JRootPane()
  /**
   * Any modality other than MODELESS counts as modal.
   */
  private var modal = ideModalityType != DialogWrapper.IdeModalityType.MODELESS
  private var title: String? = null
  private var visible = false

  override fun getContentPane(): Container = rootPane.contentPane
  override fun getRootPane(): JRootPane = rootPane
  override fun isModal(): Boolean = modal
  override fun setModal(modal: Boolean) { this.modal = modal }
  override fun getTitle(): String? = title
  override fun setTitle(title: String?) { this.title = title }
  override fun isVisible(): Boolean = visible

  /** Returns once the dialog is settled: closed by the client, or answered for it. */
  override fun show(): CompletableFuture<*> {
    // Visible only while show runs; the finally resets it even when show throws.
    visible = true
    try {
      // A null from the registry becomes a completed future, so callers always get a future.
      return HostDialogsRegistry.instance.show(this, wrapper, session, projectId) ?: CompletableFuture.completedFuture(null)
    }
    finally {
      visible = false
    }
  }

  /**
   * Disposing only marks the dialog as not visible.
   */
  override fun dispose() { visible = false }
}

/*
 * Serves as the copy-paste manager of a client app session and mirrors clipboard content through
 * the protocol model's content property in both directions. Model updates are handled on the EDT
 * and replace currentContent; only values flagged internal also go through setContents. Local
 * writes are wrapped as internal content and pushed to the model. While one direction is writing,
 * the contentUpdate flag makes the other return without acting. For the controller session,
 * clipboard history outlives a manager instance through the app-level ClipboardHistoryKeeper: it
 * is fetched at init and stored on dispose.
 */
package com.jetbrains.rdserver.clipboard

import com.intellij.ide.ClientCopyPasteManager
import com.intellij.ide.CopyPasteManagerWithHistory
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.getLifetime
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.ide.model.ClipboardContent
import com.jetbrains.rd.ide.model.ClipboardModel
import com.jetbrains.rd.ide.model.SplitIde
import com.jetbrains.rd.ide.model.clipboardModel
import com.jetbrains.rd.protocol.PermittedModalityProtocolEntities
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.getProtocol
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

/**
 * Keeps the clipboard of a client session in sync with the clipboard protocol model.
 */
open class GuestCopyPasteManager internal constructor(private val session: ClientAppSession) : CopyPasteManagerWithHistory(), Disposable {
  companion object {
    private val LOG = Logger.getInstance(GuestCopyPasteManager::class.java)
  }

  private val model: ClipboardModel = session.getProtocol().clipboardModel
  /**
   * Volatile so getContents sees the value most recently written by either update block.
   */
  @Volatile
  private var currentContent: Transferable? = null
  /**
   * Touched only on the EDT (asserted in the model handler, and doSetSystemClipboardContent posts
   * there), so it needs no synchronization.
   */
  private var contentUpdate: Boolean = false

  init {
    if (session.isController) {
      // Restores the history that a previous controller manager stored on dispose.
      myData += ClipboardHistoryKeeper.getInstance().fetchHistory()
    }

    // Lets the clipboard model's messages be processed under any modality for the session
    // lifetime.
    PermittedModalityProtocolEntities.getInstance().allowAnyModalityPumpingUnder(session.getLifetime(), model)

    model.content.adviseNotNull(session.getLifetime()) { newContent ->
      ThreadingAssertions.assertEventDispatchThread()
      if (contentUpdate) return@adviseNotNull

      contentUpdate = true
      try {
        val content = extractClipboardTransferableFromModel(newContent, SplitIde.Client)
        currentContent = content
        // External content only replaces what getContents returns and never enters the history
        // through setContents.
        if (newContent.internal) {
          setContents(content)
          LOG.debug("currentContent updated with client's value")
        }
        else {
          LOG.debug("currentContent updated with external value")
        }
      }
      finally {
        contentUpdate = false
      }
    }

    // Outgoing copy is blocked when INTELLIJ_BLOCK_REMOTE_COPY is set to a non-blank value.
    model.blockOutgoingCopy.set(!isRemoteFileCopyingAllowed())
  }

  override fun doSetSystemClipboardContent(content: Transferable?) {
    UIUtil.invokeLaterIfNeeded {
      if (contentUpdate) return@invokeLaterIfNeeded

      contentUpdate = true
      try {
        val clipboardContent = wrapClipboardTransferableIntoModel(content, internal = true)
        model.content.set(clipboardContent)
        onContentChanged(clipboardContent)
        currentContent = content
        LOG.debug("currentContent set")
      }
      finally {
        contentUpdate = false
      }
    }
  }

  protected open fun onContentChanged(content: ClipboardContent) {
  }

  override fun getContents(): Transferable? {
    LOG.debug("getContents called")
    return currentContent
  }

  /**
   * No current content gives false; otherwise the result is true if any requested flavor is
   * supported.
   */
  override fun areDataFlavorsAvailable(vararg flavors: DataFlavor) = getContents()?.let { content ->
    flavors.any { content.isDataFlavorSupported(it) }
  } ?: false

  override fun <T : Any?> getContents(flavor: DataFlavor): T? {
    try {
      // The result is an unchecked cast to T, and an unsupported flavor yields null instead of
      // throwing.
      return getContents()?.getTransferData(flavor) as T?
    }
    catch (_: UnsupportedFlavorException) {
      return null
    }
  }

  /**
   * System selection is not supported, so reads give null and writes are ignored.
   */
  override fun isSystemSelectionSupported() = false

  override fun getSystemSelectionContents(): Transferable? = null

  override fun setSystemSelectionContents(content: Transferable) {
  }

  override fun dispose() {
    if (session.isController) {
      ClipboardHistoryKeeper.getInstance().storeHistory(myData)
    }
  }

  @Service
  internal class ClipboardHistoryKeeper {
    /**
     * A single slot that holds at most one saved history.
     */
    private var data : List<Transferable>? = null

    companion object {
      fun getInstance() = service<ClipboardHistoryKeeper>()
    }

    fun storeHistory(data: List<Transferable>) {
      // Stores a copy, so later changes to the caller's list do not affect the saved history.
      this.data = ArrayList(data)
    }

    // The stored history is handed out only once
    fun fetchHistory() : List<Transferable> {
      return try {
        data ?: emptyList()
      } finally {
        data = null
      }
    }
  }

  internal class SessionListener : RemoteClientSessionListener {
    override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
      // Fetching the per-session manager when the session starts creates it, so its model
      // subscriptions exist from then on.
      ClientCopyPasteManager.getInstance(session)
    }
  }

  fun blockOutgoingCopy(value: Boolean) = model.blockOutgoingCopy.set(value)
}

/**
 * An unset or blank variable allows copying; any other value, such as "1", blocks it.
 */
internal fun isRemoteFileCopyingAllowed(): Boolean {
  val envVar = System.getenv("INTELLIJ_BLOCK_REMOTE_COPY")
  return envVar.isNullOrBlank()
}

/*
 * Keeps the project set in step with project open and closing events, and lets the base class
 * accept only the listed session ids. The first client to reach the confirmation step becomes the
 * controller by its certificate fingerprint, and this is claimed under the instance lock. Later
 * clients are accepted without a question if they have that fingerprint or the base class
 * auto-accepts them; all other clients wait for a yes/no dialog on the EDT, whose answer completes
 * the future.
 */
package com.jetbrains.rdserver.startup

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.ProjectManagerListener
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.Messages
import com.intellij.platform.split.connection.protocol.ICodeWithMeWire
import com.intellij.platform.split.connection.protocol.IPasswordAuthHandler
import com.intellij.platform.split.connection.protocol.wire.SessionTokenHandler
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.connection.ClientAcceptState
import com.jetbrains.rdserver.connection.remoteDevHostCertificate
import java.util.concurrent.CompletableFuture

/**
 * The host's connection manager: it serves every open project, accepts clients that present one of
 * [acceptedSessionIds], takes the first client as the controller, and has the host's user confirm
 * every other client, showing the pin the client shows too. No password or token handler exists.
 */
internal class RdServerConnectionManagerImpl(
  lifetime: Lifetime,
  private val acceptedSessionIds: Set<String>,
) : RdServerConnectionManager(lifetime, remoteDevHostCertificate, scheduleWireExpirationCheck = true) {
  /**
   * This is the fingerprint of the first client accepted. It is written only once here and is read
   * and written only under synchronized(this).
   */
  private var controllerFingerprint: String? = null

  init {
    // Projects that are already open are added first, because the listener only hears of projects
    // opened later.
    ProjectManager.getInstance().openProjects.forEach { projects.add(it) }
    // The subscription ends with the manager's lifetime through a nested disposable.
    ApplicationManager.getApplication().messageBus.connect(lifetime.createNestedDisposable())
      .subscribe(ProjectManager.TOPIC, object : ProjectManagerListener {
        override fun projectOpened(project: Project) {
          projects.add(project)
        }

        override fun projectClosing(project: Project) {
          projects.remove(project)
        }
      })
  }

  override fun isSessionAccepted(sessionId: String?): Boolean = sessionId in acceptedSessionIds

  override fun askForConfirmationIfNeeded(id: String, clientData: SecureClientData, wire: ICodeWithMeWire,
                                          futureToComplete: CompletableFuture<ClientAcceptState>) {
    // The check and the set happen under one lock, so of two clients that arrive together only one
    // sees null and becomes the controller; the other sees the stored fingerprint.
    val isNewController = synchronized(this) {
      (controllerFingerprint == null).also { if (it) controllerFingerprint = clientData.clientFingerprint }
    }
    // A controller that reconnects has the stored fingerprint, so it is accepted without a dialog.
    if (isNewController || isController(clientData) || shouldAutoAccept(clientData)) {
      futureToComplete.complete(ClientAcceptState.Accepted)
      return
    }
    val pin = getPinString(clientData.clientFingerprint)
    // The dialog must run on the EDT; ModalityState.any() lets it run even while another modal
    // dialog is open.
    ApplicationManager.getApplication().invokeLater({
      // Running under the local client id shows the dialog to the host's own user instead of to
      // the connecting client.
      val accepted = ClientId.withExplicitClientId(ClientId.localId) {
        // Any exception from the dialog counts as a decline, so the future is completed in every
        // case.
        runCatching {
          Messages.showYesNoDialog(null as Project?, SplitBackendBundle.message("connection.confirmation.message", id, pin),
                                   SplitBackendBundle.message("connection.confirmation.title"), Messages.getQuestionIcon()) == Messages.YES
        }.getOrDefault(false)
      }
      futureToComplete.complete(if (accepted) ClientAcceptState.Accepted else ClientAcceptState.Declined)
    }, ModalityState.any())
  }

  override fun createPasswordHandler(): IPasswordAuthHandler? = null

  override fun isController(clientData: SecureClientData): Boolean =
    synchronized(this) { controllerFingerprint == clientData.clientFingerprint }

  /** Wires of earlier runs of the same client (same certificate fingerprint, another client id) end. */
  override fun terminateObsoleteConnections(clientId: ClientId) {
    // The fingerprint is the part of the client id before the first '-', or the whole id if it has
    // no '-'. For example, when "abc-2" connects, the wire of "abc-1" is terminated because both
    // share "abc".
    val fingerprint = clientId.value.substringBefore('-')
    for (entry in wireStorage.getAllWires()) {
      val other = entry.wireInfo.wire.clientId
      if (other != clientId && other.value.substringBefore('-') == fingerprint) wireStorage.terminateWireIfExists(other)
    }
  }

  override fun createSessionTokenHandler(): SessionTokenHandler? = null
}

internal class RdServerConnectionManagerProvider(session: ClientSession) : ConnectionManagerProvider(session) {
  /**
   * Every client session gets the one manager owned by the RdServerStarter service.
   */
  override fun getConnectionManager(): RdServerConnectionManager = RdServerStarter.getInstance().connectionManager
}

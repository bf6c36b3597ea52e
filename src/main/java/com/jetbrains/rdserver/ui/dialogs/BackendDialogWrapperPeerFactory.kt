/*
 * Decides how a dialog peer is built for the client whose context is current. When that client is
 * local, or the process runs as a remote-dev host, each `createPeer` overload hands off to the
 * default implementation. Otherwise it goes to `createPeerForGuest`, which builds an
 * `RdDialogWrapperPeer` bound to the current client session and the project's Rd id. Overloads
 * with no modality argument use IDE modality. The `Component` and `Window` overloads pass no
 * parent or owner and no project.
 */
package com.jetbrains.rdserver.ui.dialogs

import com.intellij.codeWithMe.ClientId
import com.intellij.idea.AppMode
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.DialogWrapperPeer
import com.intellij.openapi.ui.impl.DialogWrapperPeerFactoryImpl
import com.intellij.util.application
import com.jetbrains.rd.platform.getRdProjectId

import java.awt.Component
import java.awt.Window

private val logger = Logger.getInstance(BackendDialogWrapperPeerFactory::class.java)

class BackendDialogWrapperPeerFactory : DialogWrapperPeerFactoryImpl() {
  // When this is false, every overload below goes to the guest path instead of the superclass.
  private fun isLocalOrRemoteDevHost(): Boolean = ClientId.isCurrentlyUnderLocalId || AppMode.isRemoteDevHost()

  override fun createPeer(wrapper: DialogWrapper, project: Project?, canBeParent: Boolean): DialogWrapperPeer =
    if (isLocalOrRemoteDevHost()) {
      super.createPeer(wrapper, project, canBeParent)
    } else {
      createPeerForGuest(wrapper, project, canBeParent, DialogWrapper.IdeModalityType.IDE)
    }

  override fun createPeer(wrapper: DialogWrapper, canBeParent: Boolean): DialogWrapperPeer =
    if (isLocalOrRemoteDevHost()) {
      super.createPeer(wrapper, canBeParent)
    } else {
      createPeerForGuest(wrapper, null, canBeParent, DialogWrapper.IdeModalityType.IDE)
    }

  override fun createPeer(wrapper: DialogWrapper,
                          project: Project?,
                          canBeParent: Boolean,
                          ideModalityType: DialogWrapper.IdeModalityType): DialogWrapperPeer =
    if (isLocalOrRemoteDevHost()) {
      super.createPeer(wrapper, project, canBeParent, ideModalityType)
    } else {
      createPeerForGuest(wrapper, project, canBeParent, ideModalityType)
    }

  // On the guest path the parent component is dropped and the project passed on is null.
  override fun createPeer(wrapper: DialogWrapper, parent: Component, canBeParent: Boolean): DialogWrapperPeer =
    if (isLocalOrRemoteDevHost()) {
      super.createPeer(wrapper, parent, canBeParent)
    } else {
      createPeerForGuest(wrapper, null, canBeParent, DialogWrapper.IdeModalityType.IDE)
    }

  override fun createPeer(wrapper: DialogWrapper,
                          canBeParent: Boolean,
                          ideModalityType: DialogWrapper.IdeModalityType): DialogWrapperPeer =
    if (isLocalOrRemoteDevHost()) {
      super.createPeer(wrapper, canBeParent, ideModalityType)
    } else {
      createPeerForGuest(wrapper, null, canBeParent, ideModalityType)
    }

  // The owner window is used only by the superclass path; guests get no owner.
  override fun createPeer(wrapper: DialogWrapper,
                          owner: Window?,
                          canBeParent: Boolean,
                          ideModalityType: DialogWrapper.IdeModalityType): DialogWrapperPeer =
    if (isLocalOrRemoteDevHost()) {
      super.createPeer(wrapper, owner, canBeParent, ideModalityType)
    } else {
      createPeerForGuest(wrapper, null, canBeParent, ideModalityType)
    }

  // Needs a current client session; without one it logs an error and builds a default peer
  // instead.
  private fun createPeerForGuest(wrapper: DialogWrapper,
                                 project: Project?,
                                 canBeParent: Boolean,
                                 ideModalityType: DialogWrapper.IdeModalityType): DialogWrapperPeer {
    val session = ClientSessionsUtil.getCurrentSessionOrNull(application)
    if (session == null) {
      logger.error("Cannot create dialog peer for guest ${ClientId.current}, falling back to default")
      // The fallback keeps the caller's modality through the four-argument super overload.
      return super.createPeer(wrapper, project, canBeParent, ideModalityType)
    }
    // A null project yields a null project id.
    return RdDialogWrapperPeer(session, project?.getRdProjectId(), wrapper, ideModalityType)
  }
}

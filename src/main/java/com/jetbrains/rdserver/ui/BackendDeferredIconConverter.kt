/*
 * Converts deferred icons into protocol models for remote clients. An icon that is already
 * evaluated becomes the model of its resolved icon right away. An unevaluated icon gets its model
 * from the storage service. When any deferred icon finishes evaluating, MyListener converts the
 * result once and fires it, tagged with the icon's unique id, to every remote application session.
 */
package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.sessions
import com.intellij.openapi.components.service
import com.intellij.ui.DeferredIcon
import com.intellij.ui.DeferredIconImpl
import com.intellij.ui.DeferredIconListener
import com.intellij.util.application
import com.jetbrains.rd.ide.model.DeferredIconCalculationResult
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.shellModel
import com.jetbrains.rd.ui.icons.ProtocolIconConverter
import com.jetbrains.rd.ui.icons.ProtocolIconModelRegistry
import com.jetbrains.rd.ui.icons.ProtocolIconRegistry
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rdserver.core.protocol

import javax.swing.Icon

class BackendDeferredIconConverter : ProtocolIconConverter<Icon, IconModel> {
  /**
   * Converting a model back into an icon is not supported here, so this always returns null.
   */
  override fun createIcon(model: IconModel, registry: ProtocolIconRegistry): Icon? = null

  override fun createModel(icon: Icon, registry: ProtocolIconModelRegistry): IconModel? {
    // Returns null for any icon that is not a DeferredIconImpl.
    if (icon !is DeferredIconImpl<*>) return null

    if (icon.isDone) {
      if (LOG.isTraceEnabled) LOG.trace("Deferred icon ${icon.uniqueId} is already evaluated. Return underlying icon")
      return registry.createModel(icon.retrieveIcon())
    }

    return service<BackendDeferredIconStorage>().getOrCreateModel(icon, registry)
  }

  class MyListener : DeferredIconListener {
    override fun evaluated(deferred: DeferredIcon, result: Icon) {
      if (deferred !is DeferredIconImpl<*>) return

      val remoteAppSessions = application.sessions(ClientKind.REMOTE)
      // The model is not built at all when there are no remote sessions.
      if (remoteAppSessions.isNotEmpty()) {
        // The result is built once outside the loop, and the same object is fired to each session.
        val iconCalculationResult = DeferredIconCalculationResult(deferred.uniqueId, result.toModel())
        if (LOG.isTraceEnabled) LOG.trace("Deferred icon ${deferred.uniqueId} is converted to model. Firing to all clients")
        for (session in remoteAppSessions) {
          if (LOG.isTraceEnabled) LOG.trace("Firing calculated deferred icon model (${deferred.uniqueId}) to client ${session.clientId}")
          session.protocol.shellModel.deferredIconReady.fire(iconCalculationResult)
        }
      }
    }
  }
}

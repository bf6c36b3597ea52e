package com.jetbrains.rdserver.lux.services

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.util.application
import com.jetbrains.rd.ide.model.LuxModel
import com.jetbrains.rd.ide.model.LxAbstractComponent
import com.jetbrains.rd.ide.model.getLuxModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.PermittedModalityProtocolEntities
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.adapter.LuxGraphicsAdapter
import com.jetbrains.rdserver.startup.hasDisposalStarted
import com.jetbrains.rdserver.unattendedHost.getControllerSessionOrNull

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LuxHostConnection(val session: ClientAppSession) : LifetimedService() {
  private val boundAdapters: MutableMap<Int, LuxComponentAdapter> = mutableMapOf()

  private val model: LuxModel get() = session.getProtocol().getLuxModel()

  private val hostService get() = LuxHostService.getInstance()

  val lifetime: Lifetime get() = serviceLifetime

  init {
    // A new connection starts with an empty image cache, so images sent to earlier clients are not
    // assumed to be present.
    hostService.imageCache.clear()

    if (logger.isTraceEnabled) {
      logger.trace("LuxHostConnection created for client ${session.clientId}")
    }

    val lifetime = serviceLifetime
    // Runs on the EDT under any modality, so the main window can be shown or hidden while a modal
    // dialog is open.
    lifetime.coroutineScope.launch(Dispatchers.EDT + ModalityState.any().asContextElement() + ClientId.coroutineContext()) {
      // Lets the model process protocol messages under any modality for the life of this service.
      PermittedModalityProtocolEntities.getInstance().allowAnyModalityPumpingUnder(lifetime, model)
      model.showMainWindow.advise(lifetime) show@{ show ->
        val mainWindow = hostService.getMainWindow() ?: return@show

        if (show) {
          if (logger.isTraceEnabled) {
            logger.trace("Showing main window")
          }
          // The main window is always bound to the first controller session, whichever client
          // asked to show it; throws if there is no controller session.
          val controllerConnection = getInstance(
            ClientSessionsManager.getAppSessions(ClientKind.CONTROLLER).first()
          )

          mainWindow.bindTo(controllerConnection)
        } else {
          if (logger.isTraceEnabled) {
            logger.trace("Hiding main window")
          }
          mainWindow.unbind()
        }
      }
    }
  }

  /**
   * Only a change from false to true registers this connection with the host service; setting
   * false again does not detach it.
   */
  var attached: Boolean = false
    set(value) {
      if (field != value) {
        field = value
        if (value) {
          hostService.attachConnection(this)
        }
      }
    }

  fun isControllerConnection(): Boolean {
    return session.isController
  }

  fun bindAdapter(
    lifetime: Lifetime,
    adapter: LuxComponentAdapter,
    componentModel: LxAbstractComponent,
  ): LuxGraphicsAdapter {
    // The binding ends when either the caller's lifetime or this service's lifetime ends.
    val adapterBoundLifetime = serviceLifetime.intersect(lifetime)
    val id = adapter.luxId

    if (logger.isTraceEnabled) {
      logger.trace("Binding adapter $id -> $this")
    }

    // addUnique registers the id for the bound lifetime and removes it when that lifetime ends;
    // the same id cannot be bound twice while an earlier binding is live.
    boundAdapters.addUnique(adapterBoundLifetime, id, adapter)
    model.components.addUnique(adapterBoundLifetime, id, componentModel)

    return LuxGraphicsAdapter(
      connection = this,
      componentAdapter = adapter,
      model = componentModel.graphics,
    )
  }

  /**
   * Tells the client to drop the given cached images, then clears and repaints every bound adapter
   * so that none keeps drawing with a removed image.
   */
  fun removeItemsFromCache(items: List<Int>) {
    model.cleanImagesFromCache.fire(items)
    boundAdapters.values.forEach { adapter ->
      adapter.clearDrawOperations()
      adapter.repaint()
    }
  }

  companion object {
    private val logger = logger<LuxHostConnection>()

    @JvmStatic
    fun getInstance(session: ClientAppSession): LuxHostConnection {
      // Throws if the session has no such service.
      return checkNotNull(session.getService(LuxHostConnection::class.java)) { "Can't find service for $session" }
    }

    @JvmStatic
    fun getAllInstances(): List<LuxHostConnection> {
      return application.getServices(LuxHostConnection::class.java, ClientKind.REMOTE)
    }

    @JvmStatic
    fun getControllerInstance(): LuxHostConnection? {
      // Returns null when there is no controller session or its disposal has started.
      return application.getControllerSessionOrNull()
        ?.takeUnless { it.hasDisposalStarted == true }
        ?.let { getInstance(it) }
    }
  }

  override fun toString(): String {
    return "LuxHostConnection($session)"
  }


}

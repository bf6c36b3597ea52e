package com.jetbrains.rdserver.connection

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.protocol.ConnectionState
import com.intellij.platform.split.connection.protocol.ICodeWithMeWire
import com.intellij.platform.split.connection.protocol.WireConnectStatus
import com.jetbrains.rd.platform.util.delayFuture
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.startup.RdServerConnectionManager
import com.jetbrains.rdserver.startup.SecureClientData
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Each wire is registered in [registerWire]. A wire with a high-priority transport
 * is selected the single wire as long as user allows this wire.
 * All registered wires are useless once user denies an incoming connection from this client.
 */
internal class CwmClientConnectionGroup(val connectionManager: RdServerConnectionManager,
                                        val data: SecureClientData,
                                        private val canRequestPassword: Boolean) {
  companion object {
    private val logger = Logger.getInstance(CwmClientConnectionGroup::class.java)
  }

  /**
   * The group is named by user name but keyed by client fingerprint.
   */
  val id = data.userName
  val groupKey = data.clientFingerprint

  private val lifetimeDefinition = LifetimeDefinition()

  /**
   * Completes once with the user's decision, which is shared by every wire in the group.
   */
  private val userAcceptFuture = CompletableFuture<ClientAcceptState>()
  /**
   * Holds the chosen wire (null on Declined or GuestLimit) and the state, and completes at most
   * once.
   */
  private val selectedWireFuture = CompletableFuture<Pair<ICodeWithMeWire?, ClientAcceptState>>()
  private val wires = mutableListOf<ICodeWithMeWire>()
  private val askedForConfirmation = AtomicBoolean()
  /**
   * Set only by the first high-priority wire, and it takes precedence over wires.first().
   */
  private var wireToUse: ICodeWithMeWire? = null

  fun terminateLifetime() {
    lifetimeDefinition.terminate()
  }

  init {
    userAcceptFuture.thenAccept { state ->
      when (state) {
        // No wire is selected, so every registered wire reports this state.
        ClientAcceptState.Declined, ClientAcceptState.GuestLimit -> {
          selectedWireFuture.complete(Pair(null, state))
        }
        else -> {
          if (wireToUse == null) {
            // Postpone incoming connection selection by 2 seconds after user allows connection.
            // This lets other wires with higher priorities connect
            delayFuture(Duration.ofSeconds(2)).thenAccept {
              selectSingleWire(state)
            }
          }
          else {
            selectSingleWire(state)
          }
        }
      }
    }

    lifetimeDefinition.onTermination {
      if (logger.isDebugEnabled) logger.debug("Wire group $id lifetime termination")
      // Removes information about the connected client from the connection manager
      connectionManager.removeGroup(this)
    }

    selectedWireFuture
      .handle { (wire, _), _ ->
        // Group won't be used if there is no selected wire or it gets disconnected
        wire?.connectionState?.advise(lifetimeDefinition.lifetime) {
          // NOT_CONNECTED keeps the group alive while a wire is still connecting, and any other
          // state ends it.
          if (it != ConnectionState.CONNECTED && it != ConnectionState.NOT_CONNECTED) {
            lifetimeDefinition.terminate()
          }
        } ?: lifetimeDefinition.terminate()
      }
  }

  private fun selectSingleWire(state: ClientAcceptState) {
    // Both the delayed path and the immediate path can reach here, and the first completion wins.
    if (selectedWireFuture.isDone) {
      return
    }

    // Not empty: the decision is requested only after a wire has been added.
    val selectedWire = wireToUse ?: wires.first()
    if (logger.isDebugEnabled) logger.debug("Selected wire ${selectedWire.id} for group for $id")
    selectedWireFuture.complete(Pair(selectedWire, state))
  }

  private fun askForConfirmation(data: SecureClientData, wire: ICodeWithMeWire) {
    // Only the first registered wire triggers a confirmation request, and later wires wait on the
    // same decision.
    if (!askedForConfirmation.compareAndSet(false, true)) return

    // Asks the user to agree or decline the connection with a client, if needed
    connectionManager.askForConfirmationIfNeeded(id, data, wire, userAcceptFuture)
  }

  private fun shouldSelectImmediately(wire: ICodeWithMeWire): Boolean {
    // If wire has highest priority transport type, there's no need to wait for
    // others, we should fast-track it
    return wire.transportInfo?.transport?.isHighPriorityTransport == true
  }

  fun registerWire(wire: ICodeWithMeWire, data: SecureClientData): CompletableFuture<WireConnectStatus> {
    if (shouldSelectImmediately(wire) && wireToUse == null) {
      // There might be multiple incoming connections with high-priority transport,
      // so we're selecting only first of them here.
      if (logger.isDebugEnabled) logger.debug("Connection group. Fast-track selecting wire ${wire.id} because of its priority")
      wireToUse = wire
      // The decision arrived before this wire did, so it is selected now instead of after the
      // two-second delay.
      if (userAcceptFuture.isDone) {
        if (logger.isDebugEnabled) logger.debug("Connection group. User auto-acceptance is done. Set state: ${userAcceptFuture.get()}")
        selectSingleWire(userAcceptFuture.get())
      }
    }

    synchronized(wires) {
      wires.add(wire)
    }
    if (logger.isDebugEnabled) logger.debug("Registered wire with id: '${wire.id}' for client group: '$id'")

    askForConfirmation(data, wire)

    return selectedWireFuture
      .handle { (selectedWire, state), _ ->
        if (logger.isDebugEnabled) logger.debug("Connection group. Wire: (id: ${wire.id}), Selected wire (id: ${selectedWire?.id}, state: $state)" )
        // A null selection applies to every wire, while any wire that was not chosen gets
        // DECLINED.
        val isSelected = (selectedWire == wire || selectedWire == null).also {
          if (logger.isDebugEnabled) logger.debug("Connection group. Is wire selected: $it")
        }

        if (!isSelected) return@handle WireConnectStatus.DECLINED
        when (state) {
          ClientAcceptState.Accepted -> WireConnectStatus.ACCEPTED
          ClientAcceptState.Declined -> WireConnectStatus.USER_DECLINED
          ClientAcceptState.Password -> WireConnectStatus.PASSWORD_REQUIRED
          ClientAcceptState.GuestLimit -> WireConnectStatus.GUEST_LIMIT_REACHED
        }
      }
  }
}

// Stand-in for the split-connection library: keeps each client's wire while it is disconnected, for a retention period.
package com.intellij.platform.split.connection.protocol.wire.storage

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.protocol.transport.creator.TransportInfo
import com.intellij.platform.split.connection.protocol.wire.WireInfo
import com.jetbrains.rd.util.lifetime.Lifetime
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class WireStorageEntry(val wireInfo: WireInfo) {
  @Volatile
  internal var expiration: ScheduledFuture<*>? = null
}

class WireStorage(
  lifetime: Lifetime,
  val checkSuspendFromTimerEnabled: Boolean,
  private val scheduleWireExpirationCheck: Boolean,
  private val retentionPeriod: Duration,
) {
  private val entries = ConcurrentHashMap<ClientId, WireStorageEntry>()
  private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "Wire expiration").apply { isDaemon = true } }

  init {
    lifetime.onTermination {
      timer.shutdownNow()
      entries.keys.toList().forEach { terminateWireIfExists(it) }
    }
  }

  fun addWire(clientId: ClientId, entry: WireStorageEntry) {
    entries[clientId] = entry
    entry.wireInfo.lifetimeDefinition.onTermination { entries.remove(clientId, entry) }
  }

  fun containsWire(clientId: ClientId): Boolean = entries.containsKey(clientId)

  fun getWireOrNull(clientId: ClientId): WireStorageEntry? = entries[clientId]

  fun getTransportOrNull(clientId: ClientId): TransportInfo? = entries[clientId]?.wireInfo?.wire?.transportInfo

  fun getAllWires(): List<WireStorageEntry> = entries.values.toList()

  /** The wire ends when the retention period passes before a transport carries it on. */
  fun suspendWire(clientId: ClientId) {
    val entry = entries[clientId] ?: return
    if (!scheduleWireExpirationCheck) return
    entry.expiration?.cancel(false)
    entry.expiration = timer.schedule({ terminateWireIfExists(clientId) }, retentionPeriod.toMillis(), TimeUnit.MILLISECONDS)
  }

  fun resetWireSuspend(clientId: ClientId) {
    entries[clientId]?.let {
      it.expiration?.cancel(false)
      it.expiration = null
    }
  }

  fun terminateWireIfExists(clientId: ClientId) {
    val entry = entries.remove(clientId) ?: return
    entry.expiration?.cancel(false)
    entry.wireInfo.lifetimeDefinition.terminate()
  }
}

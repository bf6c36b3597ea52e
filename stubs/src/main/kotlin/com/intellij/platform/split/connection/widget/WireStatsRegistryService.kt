// Stand-in for the split-connection library: the wires whose statistics the status widget shows.
package com.intellij.platform.split.connection.widget

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.platform.split.connection.protocol.ICodeWithMeWire
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

@Service
class WireStatsRegistryService {
  private val registered = CopyOnWriteArrayList<ICodeWithMeWire>()

  val wires: List<ICodeWithMeWire> get() = registered

  fun registerWire(lifetime: Lifetime, wire: ICodeWithMeWire) {
    registered.add(wire)
    lifetime.onTermination { registered.remove(wire) }
  }

  companion object {
    @JvmStatic
    fun getInstance(): WireStatsRegistryService = service()
  }
}

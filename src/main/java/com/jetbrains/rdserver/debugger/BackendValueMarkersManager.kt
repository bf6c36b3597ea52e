/*
 * Translates between the marks a debug process's value marker provider assigns and integer markers
 * used by the protocol, keeping one table per debug session. Each public call resolves the
 * session's provider lazily and checks that the value belongs to the provider's value class before
 * asking the provider anything. markValue stores the mark returned after marking. getMarker and
 * getBackendMarkerName look the table up in either direction. unmarkValue reverses the provider's
 * mark and drops the entry.
 */
package com.jetbrains.rdserver.debugger

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.frame.XValue
import com.intellij.xdebugger.frame.XValueMarkerProvider
import org.jetbrains.concurrency.await
import java.util.Optional
import java.util.WeakHashMap

class BackendValueMarkersManager {

  /**
   * Caches the provider per session, with an empty Optional when the process has none, so
   * createValueMarkerProvider is called once per session; weak keys let the cache entries go once
   * a session is no longer referenced.
   */
  private val markupProviders = WeakHashMap<XDebugSession, Optional<XValueMarkerProvider<XValue, *>>>()

  /**
   * Backend mark to protocol marker, one map per session.
   */
  private val markerMap = WeakHashMap<XDebugSession, MutableMap<Any, Int>>()

  fun canMark(process: XDebugProcess, value: XValue): Boolean {
    val markerProvider = getProvider(process) ?: return false
    if (!markerProvider.valueClass.isInstance(value)) return false
    return markerProvider.canMark(value)
  }

  fun getMarker(process: XDebugProcess, value: XValue): Int? {
    val markerProvider = getProvider(process) ?: return null
    if (!markerProvider.valueClass.isInstance(value)) return null
    val backendMark = markerProvider.getMarker(value) ?: return null
    return getMarkersMap(process)[backendMark]
  }

  suspend fun markValue(process: XDebugProcess, value: XValue, protocolMarker: Int) {
    val markerProvider = getProvider(process) ?: return
    if (!markerProvider.valueClass.isInstance(value)) return
    if (!markerProvider.canMark(value)) return
    // If the provider returns no mark, nothing is recorded and getMarker keeps returning null for
    // this value.
    val backendMark = markerProvider.markValueAsync(value).await() ?: return
    getMarkersMap(process)[backendMark] = protocolMarker
  }

  suspend fun unmarkValue(process: XDebugProcess, value: XValue, protocolMarker: Int) {
    val markerProvider = getProvider(process) ?: return
    if (!markerProvider.valueClass.isInstance(value)) return
    val backendMark = markerProvider.getMarker(value) ?: return
    val actualProtocolMarker = getMarkersMap(process)[backendMark]
    // A mismatch is only logged; the value is still unmarked and the entry removed below.
    if (actualProtocolMarker == null || actualProtocolMarker != protocolMarker) {
      logger.error("Expected marker $protocolMarker, actual marker is $actualProtocolMarker")
    }
    markerProvider.unmarkValueAsync(value, backendMark).await()
    getMarkersMap(process).remove(backendMark)
  }

  fun getBackendMarkerName(protocolMarker: Int, process: XDebugProcess): Any? {
    val markersMap = getMarkersMap(process)
    // Linear search by value; if two backend marks share a protocol marker, whichever entry the
    // iteration meets first is returned.
    return markersMap.entries.find { it.value == protocolMarker }?.key
  }

  private fun getProvider(process: XDebugProcess): XValueMarkerProvider<XValue, *>? {
    val provider = markupProviders.getOrPut(process.session) {
      val provider = process.createValueMarkerProvider()
      Optional.ofNullable(provider as? XValueMarkerProvider<XValue, *>)
    }
    return provider.orElse(null)
  }

  private fun getMarkersMap(process: XDebugProcess): MutableMap<Any, Int> {
    return markerMap.getOrPut(process.session) { mutableMapOf() }
  }

  companion object {

    fun getInstance(session: ClientProjectSession): BackendValueMarkersManager {
      return session.getService(BackendValueMarkersManager::class.java) ?:
             error("Can't find service for $session")
    }

    private val logger = Logger.getInstance(BackendValueMarkersManager::class.java)
  }
}

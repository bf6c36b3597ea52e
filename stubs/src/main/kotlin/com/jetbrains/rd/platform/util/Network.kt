// Stand-in for the protocol library's IDE integration: networking helpers.
package com.jetbrains.rd.platform.util

import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object NetworkUtils {
  fun createWebSocketBuilderWithRequiredHeaders(headers: Map<String, String>): WebSocket.Builder {
    val builder = HttpClient.newHttpClient().newWebSocketBuilder()
    headers.forEach { (name, value) -> builder.header(name, value) }
    return builder
  }
}

/** Completes after [delay], unless [lifetime] ends first. */
fun delayFuture(delay: Duration, lifetime: Lifetime? = null): CompletableFuture<Unit> {
  val future = CompletableFuture.supplyAsync({ }, CompletableFuture.delayedExecutor(delay.toMillis(), TimeUnit.MILLISECONDS))
  lifetime?.onTerminationIfAlive { future.cancel(false) }
  return future
}

/** Closes the websocket with the normal status once it is open, unless it is already closed. */
fun CompletableFuture<WebSocket>.closeNormal(scope: CoroutineScope, isAlreadyClosed: () -> Boolean) {
  scope.launch(Dispatchers.IO) {
    val webSocket = runCatching { join() }.getOrNull() ?: return@launch
    if (!isAlreadyClosed() && !webSocket.isOutputClosed) webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "")
  }
}

/** The SHA3-256 digest of the certificate, as upper-case hex. */
fun X509Certificate.getSha3Fingerprint(): String =
  MessageDigest.getInstance("SHA3-256").digest(encoded).joinToString("") { "%02X".format(it) }

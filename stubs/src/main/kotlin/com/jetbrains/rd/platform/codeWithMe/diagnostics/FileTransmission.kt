// Stand-in for the protocol library's IDE integration: files sent to and received from a client.
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.FileTransmissionModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.future.await

class LogTransmissionException(message: String) : Exception(message)

/** Deletes the directory and everything in it. */
fun Path.deleteTempDirectory() {
  if (!Files.exists(this)) return
  Files.walk(this).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) } }
}

/** Sends and receives a client's files. */
abstract class FileTransmissionService : LifetimedService() {
  abstract fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Unit>

  abstract fun receiveFileAsync(request: FileTransmissionRequest): CompletableFuture<File>

  companion object {
    fun getInstance(session: ClientAppSession): FileTransmissionService = session.service()
  }
}

/**
 * Moves files between the host and the client of [model]. Both run on this machine here, so a file travels through a
 * shared transfer directory, under the request's id and name: a sent file is placed there, a received one is awaited
 * there (and moved out) until [lifetime] ends.
 */
class FileTransmissionHandler(private val lifetime: Lifetime, val model: FileTransmissionModel) {
  private fun place(request: FileTransmissionRequest): Path =
    Path.of(System.getProperty("java.io.tmpdir"), "rd-file-transmission", request.uuid.toString(), request.name)

  fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Unit> = CompletableFuture.supplyAsync {
    val target = place(request)
    Files.createDirectories(target.parent)
    Files.copy(file.toPath(), target, StandardCopyOption.REPLACE_EXISTING)
    Unit
  }

  fun receiveFileAsync(request: FileTransmissionRequest): CompletableFuture<File> {
    val result = CompletableFuture<File>()
    val source = place(request)
    val poller = Executors.newSingleThreadScheduledExecutor { Thread(it, "File transmission ${request.name}").apply { isDaemon = true } }
    lifetime.onTerminationIfAlive { result.cancel(false) } || result.cancel(false)
    poller.scheduleWithFixedDelay({
      if (result.isDone) poller.shutdown()
      else if (Files.exists(source)) {
        val target = Files.createTempFile("received-", "-" + request.name)
        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
        result.complete(target.toFile())
        poller.shutdown()
      }
    }, 0, 100, TimeUnit.MILLISECONDS)
    return result
  }

  /** The received file, or null when the transfer ended without one. */
  suspend fun fetchFile(request: FileTransmissionRequest): File? = runCatching { receiveFileAsync(request).await() }.getOrNull()
}

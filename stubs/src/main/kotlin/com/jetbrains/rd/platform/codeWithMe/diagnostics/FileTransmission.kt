// Stand-in for the protocol library's IDE integration: files sent to and received from a client.
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.FileChunkRequest
import com.jetbrains.rd.ide.model.FileTransmissionModel
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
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
 * Moves the files of [model]'s client: a file sent is offered to the client, which reads it chunk by chunk, and a file
 * received is read from the client's offer in the same way, into a temporary file, while [lifetime] lasts.
 */
class FileTransmissionHandler(private val lifetime: Lifetime, val model: FileTransmissionModel) {
  private class Offer(val file: File, val done: CompletableFuture<Unit>)

  private val offers = ConcurrentHashMap<UUID, Offer>()

  init {
    model.readFromHost.set { chunk -> read(chunk) }
    lifetime.onTermination {
      offers.values.forEach { it.done.cancel(false) }
      offers.clear()
    }
  }

  /** The next bytes of the offered file; at its end the offer is done and withdrawn. */
  private fun read(chunk: FileChunkRequest): ByteArray? {
    val offer = offers[chunk.request.uuid] ?: return null
    RandomAccessFile(offer.file, "r").use { file ->
      if (chunk.offset >= file.length()) {
        offers.remove(chunk.request.uuid, offer)
        offer.done.complete(Unit)
        return ByteArray(0)
      }
      file.seek(chunk.offset)
      val bytes = ByteArray(minOf(CHUNK_SIZE.toLong(), file.length() - chunk.offset).toInt())
      file.readFully(bytes)
      return bytes
    }
  }

  /** Completes when the client has read the whole file. */
  fun sendFileAsync(file: File, request: FileTransmissionRequest): CompletableFuture<Unit> {
    val done = CompletableFuture<Unit>()
    if (!lifetime.onTerminationIfAlive { done.cancel(false) }) done.cancel(false)
    else offers[request.uuid] = Offer(file, done)
    return done
  }

  /** Reads the file the client offers under [request]; waits for the offer (and the client) while they have not come yet. */
  fun receiveFileAsync(request: FileTransmissionRequest): CompletableFuture<File> = CompletableFuture.supplyAsync {
    val target = Files.createTempFile("received-", "-" + request.name)
    Files.newOutputStream(target).use { out ->
      var offset = 0L
      while (true) {
        if (lifetime.isNotAlive) throw CancellationException("File transmission of ${request.name} ended")
        // Until the first chunk comes, a client not answering yet is a file not offered yet.
        val bytes = try {
          model.readFromClient.sync(FileChunkRequest(request, offset))
        }
        catch (e: Exception) {
          if (offset > 0) throw e else null
        }
        when {
          bytes == null -> Thread.sleep(OFFER_WAIT_MS)
          bytes.isEmpty() -> break
          else -> {
            out.write(bytes)
            offset += bytes.size
          }
        }
      }
    }
    target.toFile()
  }

  /** The received file, or null when the transfer ended without one. */
  suspend fun fetchFile(request: FileTransmissionRequest): File? = runCatching { receiveFileAsync(request).await() }.getOrNull()

  private companion object {
    const val CHUNK_SIZE = 64 * 1024
    const val OFFER_WAIT_MS = 100L
  }
}

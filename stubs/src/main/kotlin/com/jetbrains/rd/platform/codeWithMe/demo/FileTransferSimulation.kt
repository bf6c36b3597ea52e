// Stand-in for the protocol library's IDE integration: a test of file transfers of a given size.
package com.jetbrains.rd.platform.codeWithMe.demo

import java.io.File
import java.io.RandomAccessFile
import java.util.UUID

object FileTransferSimulation {
  /** The id of every simulated transfer's request. */
  val requestUuid: UUID = UUID.nameUUIDFromBytes("FileTransferSimulation".toByteArray())

  /** A temporary file of [size] bytes. */
  fun generateTestFile(size: Long): File {
    val file = File.createTempFile("file-transfer-simulation", ".bin")
    RandomAccessFile(file, "rw").use { it.setLength(size) }
    return file
  }
}

interface FileTransferSimulationApi {
  /** Sends a test file of [size] bytes from the client to the host when [front2Back], else the other way. */
  suspend fun launchTransfer(front2Back: Boolean, name: String, size: Long)
}

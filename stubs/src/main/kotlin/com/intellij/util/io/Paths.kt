// Stand-in for the IDE platform: path helpers.
package com.intellij.util.io

import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** Creates the folders above the path; the path itself is returned. */
fun Path.createParentDirectories(): Path = also { parent?.let { Files.createDirectories(it) } }

/** Writes to a file beside the path that replaces it only when the stream is closed, so readers never see half a file. */
fun Path.safeOutputStream(): OutputStream {
  createParentDirectories()
  val temp = Files.createTempFile(parent, "$fileName.", ".tmp")
  return object : java.io.FilterOutputStream(Files.newOutputStream(temp)) {
    override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)

    override fun close() {
      super.close()
      Files.move(temp, this@safeOutputStream, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
  }
}

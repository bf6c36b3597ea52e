// Stand-in for the IDE platform: copying a zip's entries into another archive.
package com.intellij.remoteDev.util

import com.intellij.util.io.Compressor
import java.nio.file.Path
import java.util.zip.ZipFile

/** Adds every file of the zip, under the folder [prefix]. */
fun Compressor.addAllFromZip(zip: Path, prefix: String) {
  ZipFile(zip.toFile()).use { source ->
    for (entry in source.entries()) {
      if (!entry.isDirectory) addFile("$prefix/${entry.name}", source.getInputStream(entry).use { it.readBytes() })
    }
  }
}

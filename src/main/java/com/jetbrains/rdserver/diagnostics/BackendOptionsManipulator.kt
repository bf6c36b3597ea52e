/*
 * Reports and changes the backend's maximum heap size. When the IDE was started by its native
 * launcher, both reads and writes go through the platform's VMOptions API. Otherwise, the current
 * value is the larger of the running JVM's maximum memory and the last -Xmx line in the platform
 * options file. Writing an -Xmx line rewrites that same file.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.diagnostic.VMOptions
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.SystemProperties
import com.intellij.util.io.createParentDirectories
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.regex.Pattern
import kotlin.math.max

@Suppress("UnstableApiUsage")
class BackendOptionsManipulator {
  companion object {
    private val LOG: Logger = Logger.getInstance(BackendOptionsManipulator::class.java)
    /**
     * Number of bytes in a megabyte (1024 * 1024 = 1048576), used to turn Runtime.maxMemory()
     * bytes into the megabyte units that -Xmx lines use.
     */
    private const val mbCoefficient: Long = 1024 * 1024
    /**
     * Must match a whole line: -Xmx, then digits captured in group 1, then one or two trailing
     * characters such as "m".
     */
    private val xmxPattern = Pattern.compile("-Xmx([0-9]+).{1,2}")

    //we should edit bundled VM options in case it's not running from native launcher
    fun shouldEditBundledVmOptions() = !SystemProperties.getBooleanProperty("ide.native.launcher", false)

    fun readCurrentXmxValue(): Long {
      if (!shouldEditBundledVmOptions()) return VMOptions.readOption(VMOptions.MemoryKind.HEAP, false)
      // Starts from the heap the JVM actually has, so a missing file or a file with no -Xmx line
      // still gives a value.
      var lastXmxInFile = Runtime.getRuntime().maxMemory() / mbCoefficient
      val realXmx = lastXmxInFile
      val platformFile: Path = VMOptions.getPlatformOptionsFile()
      if (Files.exists(platformFile)) {
        try {
          val platformOptions: List<String> = Files.readAllLines(platformFile, VMOptions.getFileCharset())
          platformOptions.forEach { s ->
            val matcher = xmxPattern.matcher(s)
            if (matcher.matches()) {
              // A later matching line overwrites an earlier one, so the last -Xmx in the file
              // wins.
              lastXmxInFile = matcher.group(1).toLong()
            }
          }
        }
        catch (e: IOException) {
          LOG.error("Can't read vm options file ${platformFile.toAbsolutePath()}", e)
          // On a read failure only the running JVM's value is returned, not any partial file
          // result.
          return realXmx
        }
      }
      // Example: the JVM reports 2048 MB and the file says -Xmx4096m, so the result is 4096.
      return max(lastXmxInFile, realXmx)
    }

    fun setXmxValue(newValue: Int) {
      if (!shouldEditBundledVmOptions()) {
        VMOptions.setOption(VMOptions.MemoryKind.HEAP, newValue)
        return
      }

      val newOptionValue = "-Xmx${newValue}m"

      val platformFile = VMOptions.getPlatformOptionsFile()

      val platformOptions = if (Files.exists(platformFile)) {
        try {
          Files.readAllLines(platformFile, VMOptions.getFileCharset())
        }
        catch (e: IOException) {
          LOG.error("Can't read vm options file ${platformFile.toAbsolutePath()}", e)
          // Returns without writing, so an unreadable file is left untouched.
          return
        }
      }
      else {
        // Creates any missing parent directories and an empty file, then starts with no lines.
        Files.createFile(platformFile.createParentDirectories())
        listOf()
      }

      val resultLinesList = mutableListOf<String>()
      var foundXmx = false
      platformOptions.forEach {
        // Every -Xmx line is replaced in place and all other lines are kept. Example: ["-Xms256m",
        // "-Xmx1024m"] with newValue 2048 becomes ["-Xms256m", "-Xmx2048m"].
        if (xmxPattern.matcher(it).matches()) {
          foundXmx = true
          resultLinesList.add(newOptionValue)
        }
        else {
          resultLinesList.add(it)
        }
      }

      //seems we didn't find Xmx value in the file. Append it to the end
      if (!foundXmx) {
        resultLinesList.add(newOptionValue)
      }

      try {
        Files.write(platformFile, resultLinesList, Charsets.UTF_8)
      }
      catch (e: IOException) {
        LOG.error("Can't write vm options to file ${platformFile.toAbsolutePath()}", e)
      }
    }
  }
}

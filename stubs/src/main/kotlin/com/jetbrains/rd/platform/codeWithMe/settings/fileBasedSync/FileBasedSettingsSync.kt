// Stand-in for the protocol library's IDE integration: syncing the host's settings files with a client: the remote API, its values and helpers.
package com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.messages.Topic
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.core.Blob
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.Flow

/** A settings file (relative to the options directory) and the hash of its content. */
data class SettingsFileHash(val file: String, val hash: String)

/** A settings file and its new content; empty content means the file is gone. */
data class SettingsFileBlob(val file: String, val blob: Blob)

/** What the host tells the client about its settings files. */
sealed class SettingsFileEvent {
  /** The host has the file with this hash and asks for the client's, if it differs. */
  data class Request(val file: String, val hash: String) : SettingsFileEvent()

  sealed class Update : SettingsFileEvent() {
    data class Written(val file: String, val blob: Blob) : Update()

    data class Deleted(val file: String) : Update()
  }
}

interface FileBasedSettingsSyncApi {
  suspend fun onInitialSyncCompleted()
  suspend fun hasInitialSyncCompletedBefore(): Boolean
  suspend fun getOptionsDirectoryPath(): String
  suspend fun getSettingsFileListForInitialSync(): List<SettingsFileHash>
  suspend fun getSettingsFileEvents(): Flow<SettingsFileEvent>
  suspend fun readSettingsFile(file: String): Blob
  suspend fun readSettingsFiles(files: List<String>): List<Blob>
  suspend fun writeSettingsFile(file: String, blob: Blob)
  suspend fun deleteSettingsFile(file: String)
  suspend fun updateSettingsFiles(settingsFileBlobs: List<SettingsFileBlob>)
  /** Backs the settings up and answers where. */
  suspend fun createSettingsBackup(): String

  companion object {
    val _generated_RemoteApiDescriptor: RemoteApiDescriptor<FileBasedSettingsSyncApi> = RemoteApiDescriptor(FileBasedSettingsSyncApi::class)
  }
}

/** Hears settings files that the client's sync wrote or deleted on the host. */
interface SettingsFileListener {
  fun settingsFileWritten(file: String)

  fun settingsFileDeleted(file: String)

  companion object {
    val SETTINGS_FILE_TOPIC: Topic<SettingsFileListener> = Topic("settings files synced", SettingsFileListener::class.java)
  }
}

/** Files that stay with each side: window layout, recent projects, trust and machine-bound state. */
val FILE_BASED_SETTINGS_SYNC_BLACKLIST: Set<String> =
  setOf("window.state.xml", "recentProjects.xml", "trusted-paths.xml", "security.xml", "jdk.table.xml", "updates.xml", "other.xml")

object SecurityHelper {
  /** Whether [file] names a file inside the options directory: relative, and never climbing out of it. */
  fun validateSettingsFile(file: String): Boolean {
    if (file.isBlank() || file.contains('\u0000')) return false
    val path = runCatching { Path.of(file) }.getOrNull() ?: return false
    return !path.isAbsolute && path.normalize().let { it.toString().isNotEmpty() && !it.startsWith("..") } && path.none { it.toString() == ".." }
  }
}

object HashHelper {
  /** The SHA-256 of the content, in hex. */
  fun calculateSettingsFileHash(content: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(content).joinToString("") { "%02x".format(it) }
}

object BackupHelper {
  /** Zips the options directory of [configDir] into its backups directory; the zip's path, or null when it fails. */
  fun createSettingsBackup(configDir: Path, log: Logger): String? = try {
    val options = configDir.resolve("options")
    val target = configDir.resolve("backups").resolve("settings-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")) + ".zip")
    Files.createDirectories(target.parent)
    ZipOutputStream(Files.newOutputStream(target)).use { zip ->
      if (Files.isDirectory(options)) Files.walk(options).use { paths ->
        paths.filter { Files.isRegularFile(it) }.sorted().forEach { file ->
          zip.putNextEntry(ZipEntry(options.relativize(file).joinToString("/")))
          Files.copy(file, zip)
          zip.closeEntry()
        }
      }
    }
    target.toString()
  }
  catch (e: java.io.IOException) {
    log.warn("Failed to back up settings", e)
    null
  }
}

/** Counts what the sync did, for usage statistics. */
object FileBasedSettingsSyncGeneralCollector {
  val updatesSkippedDuringFirstInitialSync = AtomicInteger()

  fun logSettingsFileUpdateSkippedDuringFirstInitialSync() {
    updatesSkippedDuringFirstInitialSync.incrementAndGet()
  }
}

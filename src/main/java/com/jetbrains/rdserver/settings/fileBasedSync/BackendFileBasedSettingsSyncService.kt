/*
 * Keeps the settings files in the options directory in sync with a frontend through a shared flow
 * of SettingsFileEvent values. When a component is loaded or registered, its active storage file
 * is checked and, if it passes, a Request carrying the file's current hash is emitted. The full
 * hashed file list for an initial sync is built on demand. Local writes and deletes become Update
 * events only once an initial sync has been recorded as completed. Incoming writes and deletes go
 * to disk, are announced on the message bus and then reload the affected components. The filters
 * share the set of files excluded for having an additional export directory, and they share the
 * cached initial-sync flag.
 */
package com.jetbrains.rdserver.settings.fileBasedSync

import com.intellij.configurationStore.ComponentInitializationListener
import com.intellij.configurationStore.ComponentStoreImpl
import com.intellij.configurationStore.getStateSpec
import com.intellij.configurationStore.reloadComponents
import com.intellij.ide.settings.SettingsComponentDescriptor
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.impl.stores.stateStore
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.extensions.ExtensionPointListener
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.util.ArrayUtil
import com.intellij.util.application
import com.intellij.util.io.safeOutputStream
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.BackupHelper
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.FILE_BASED_SETTINGS_SYNC_BLACKLIST
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.FileBasedSettingsSyncGeneralCollector
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.HashHelper
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.SecurityHelper
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.SettingsFileEvent
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.SettingsFileHash
import com.jetbrains.rd.platform.codeWithMe.settings.fileBasedSync.SettingsFileListener
import fleet.rpc.core.Blob
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Application-level service whose constructor registers the load and registration listeners, so
 * requests start only after the service is first created. The injected scope owns the extension
 * point listener and runs every emit.
 */
@Service
class BackendFileBasedSettingsSyncService(private val coroutineScope: CoroutineScope) {
  companion object {
    private val LOG = logger<BackendFileBasedSettingsSyncService>()

    /**
     * Source labels are used only in log messages.
     */
    private const val COMPONENT_SOURCE_LOADED = "loaded"
    private const val COMPONENT_SOURCE_REGISTERED = "registered"

    /**
     * Persisted flag in PropertiesComponent, written by onInitialSyncCompleted and read back when
     * the cached value is not true.
     */
    private const val KEY_INITIAL_SYNC_COMPLETED_BEFORE = "rdct.settings.file.based.sync.initialSyncCompletedBeforeV2"

    @JvmStatic
    val instance: BackendFileBasedSettingsSyncService
      get() = service<BackendFileBasedSettingsSyncService>()
  }

  /**
   * With default parameters the flow has no replay and no buffer, so events emitted while nothing
   * collects are lost and emit suspends until every subscriber has taken the value.
   */
  private val _settingsFileEvents = MutableSharedFlow<SettingsFileEvent>()
  val settingsFileEvents: SharedFlow<SettingsFileEvent> = _settingsFileEvents.asSharedFlow()

  /**
   * Settings files of components with an additional export directory.
   * These files are skipped for both initial and incremental syncing.
   *
   * They are tracked per file rather than per component, so that the result doesn't depend
   * on the order in which components sharing a settings file are loaded.
   */
  private val settingsFilesWithAdditionalExportDirectories = CopyOnWriteArraySet<String>()

  /**
   * Caches the persisted flag; null means not read yet. Only true is treated as final, so false is
   * re-read from PropertiesComponent on each check.
   */
  @Volatile
  private var initialSyncCompletedBefore: Boolean? = null

  init {
    val stateStore = application.stateStore
    // The load listener is attached only for ComponentStoreImpl; with any other store, only
    // components registered through the extension point trigger requests.
    if (stateStore is ComponentStoreImpl) {
      stateStore.addComponentInitializationListener(object: ComponentInitializationListener {
        override fun onComponentInitialized(stateSpec: State?) {
          processComponent(stateSpec, COMPONENT_SOURCE_LOADED)
        }
      })
    }

    // components can also be registered later, so process them as well
    SettingsComponentDescriptor.APPLICATION_EP_NAME.addExtensionPointListener(
      coroutineScope,
      object : ExtensionPointListener<SettingsComponentDescriptor> {
        override fun extensionAdded(extension: SettingsComponentDescriptor, pluginDescriptor: PluginDescriptor) {
          // Loads the descriptor's implementation class through its plugin so that its @State
          // annotation can be read; the result may be null, which processComponent ignores.
          val stateSpec = getStateSpec(extension)
          processComponent(stateSpec, COMPONENT_SOURCE_REGISTERED)
        }
      }
    )
  }

  fun onInitialSyncCompleted() {
    // The cache is set before persisting, so callers on other threads see true without waiting for
    // the property write.
    initialSyncCompletedBefore = true

    PropertiesComponent.getInstance().setValue(KEY_INITIAL_SYNC_COMPLETED_BEFORE, true)
  }

  fun hasInitialSyncCompletedBefore(): Boolean {
    // Example: cache null, stored property false → returns false and caches false; the next call
    // reads the property again.
    if (initialSyncCompletedBefore != true) {
      val initialSyncCompletedBefore = PropertiesComponent.getInstance().getBoolean(KEY_INITIAL_SYNC_COMPLETED_BEFORE)
      this.initialSyncCompletedBefore = initialSyncCompletedBefore
      return initialSyncCompletedBefore
    }
    return true
  }

  fun getOptionsDirectoryPath(): String {
    return PathManager.getOptionsDir().toString()
  }

  /**
   * Hashes each syncable file once, even when several components share it. As a side effect,
   * checkComponentAndGetSettingsFile records files with additional export directories, which later
   * excludes them from incremental updates.
   */
  fun getSettingsFileListForInitialSync(): List<SettingsFileHash> {
    LOG.debug { "Get settings file list for initial sync" }

    val settingsFileMap: MutableMap<String, String> = mutableMapOf()

    val stateStore = application.stateStore
    if (stateStore is ComponentStoreImpl) {
      for (info in stateStore.components.values) {
        processComponentForInitialSync(settingsFileMap, info.stateSpec, COMPONENT_SOURCE_LOADED)
      }
    }

    for (descriptor in SettingsComponentDescriptor.APPLICATION_EP_NAME.getExtensionList()) {
      val stateSpec = getStateSpec(descriptor)
      processComponentForInitialSync(settingsFileMap, stateSpec, COMPONENT_SOURCE_REGISTERED)
    }

    // Sorting by file name makes the result independent of component and extension order, e.g.
    // "b.xml", "a.xml" → "a.xml", "b.xml".
    return settingsFileMap.asSequence().map { SettingsFileHash(it.key, it.value) }.sortedBy { it.file }.toList()
  }

  fun onSettingsFileWritten(file: String, content: ByteArray, roamingType: RoamingType) {
    LOG.trace { "Settings file written: $file" }
    // The roaming type comes from the caller, not from the component's storage annotation.
    val canSettingsFileBeSynced = shouldSettingsFileBeSynced(file, roamingType)
    if (canSettingsFileBeSynced) {
      // Before the first completed initial sync, local changes are dropped rather than queued;
      // only a statistics event records the skip.
      if (hasInitialSyncCompletedBefore()) {
        LOG.debug { "Copy settings file to frontend: $file ${content.size} bytes" }
        // Launched because emit may suspend and this method is not suspending.
        coroutineScope.launch {
          _settingsFileEvents.emit(SettingsFileEvent.Update.Written(file, Blob(content)))
        }
      }
      else {
        LOG.debug { "Not copying settings file to frontend since initial sync hasn't completed before: $file" }
        FileBasedSettingsSyncGeneralCollector.logSettingsFileUpdateSkippedDuringFirstInitialSync()
      }
    }
  }

  fun onSettingsFileDeleted(file: String, roamingType: RoamingType) {
    LOG.trace { "Settings file deleted: $file" }
    val canSettingsFileBeSynced = shouldSettingsFileBeSynced(file, roamingType)
    if (canSettingsFileBeSynced) {
      if (hasInitialSyncCompletedBefore()) {
        LOG.debug { "Delete settings file on frontend: $file" }
        coroutineScope.launch {
          _settingsFileEvents.emit(SettingsFileEvent.Update.Deleted(file))
        }
      }
      else {
        LOG.debug { "Not deleting settings file on frontend since initial sync hasn't completed before: $file" }
        FileBasedSettingsSyncGeneralCollector.logSettingsFileUpdateSkippedDuringFirstInitialSync()
      }
    }
  }

  fun readSettingsFile(file: String): ByteArray {
    LOG.debug { "Read settings file: $file" }
    // A path that fails validation yields the same empty array as a missing or unreadable file, so
    // callers hashing the result cannot tell these cases apart.
    if (!SecurityHelper.validateSettingsFile(file)) {
      return ArrayUtil.EMPTY_BYTE_ARRAY
    }

    return try {
      val path = PathManager.getOptionsDir().resolve(file)
      if (Files.exists(path)) {
        Files.readAllBytes(path)
      }
      else {
        ArrayUtil.EMPTY_BYTE_ARRAY
      }
    }
    catch (e: Exception) {
      // The error is logged and the method still returns empty content rather than propagating the
      // exception.
      LOG.error("Failed to read settings file: $file", e)
      ArrayUtil.EMPTY_BYTE_ARRAY
    }
  }

  suspend fun writeSettingsFile(file: String, content: ByteArray) {
    LOG.debug { "Write settings file: $file ${content.size} bytes" }
    if (!SecurityHelper.validateSettingsFile(file)) {
      return
    }

    try {
      val path = PathManager.getOptionsDir().resolve(file)
      // `use` closes the stream before listeners are notified, so they run after the write has
      // finished.
      path.safeOutputStream().use { outputStream ->
        outputStream.write(content)
      }
      // Listeners are notified synchronously on the bus before components reload from the new
      // content.
      application.messageBus.syncPublisher(SettingsFileListener.SETTINGS_FILE_TOPIC).settingsFileWritten(file)

      val stateStore = application.stateStore
      if (stateStore is ComponentStoreImpl) {
        // The file is passed as changed with no deletions, so components stored in it re-read
        // their state.
        reloadComponents(
          stateStore,
          listOf(file),
          emptyList<String>(),
        )
      }
    }
    catch (e: Throwable) {
      // Control-flow exceptions such as cancellation propagate; any other failure is logged and
      // swallowed, leaving the file possibly written but not reloaded.
      rethrowControlFlowException(e)
      LOG.error("Failed to write settings file and reload component: $file", e)
    }
  }

  suspend fun deleteSettingsFile(file: String) {
    LOG.debug { "Delete settings file: $file" }
    if (!SecurityHelper.validateSettingsFile(file)) {
      return
    }

    try {
      val path = PathManager.getOptionsDir().resolve(file)
      // If the file did not exist, nothing is published and no component is reloaded.
      if (!Files.deleteIfExists(path)) {
        return
      }
      application.messageBus.syncPublisher(SettingsFileListener.SETTINGS_FILE_TOPIC).settingsFileDeleted(file)

      val stateStore = application.stateStore
      if (stateStore is ComponentStoreImpl) {
        reloadComponents(
          stateStore,
          emptyList<String>(),
          listOf(file),
        )
      }
    }
    catch (e: Throwable) {
      rethrowControlFlowException(e)
      LOG.error("Failed to delete settings file and reload component: $file", e)
    }
  }

  fun createSettingsBackup(): String? {
    // Backs up the whole config directory, not just the options directory.
    return BackupHelper.createSettingsBackup(PathManager.getConfigDir(), LOG)
  }

  /**
   * Reads and hashes the local file inside the launched coroutine, so disk access happens there
   * and not in the listener that called this.
   */
  private fun requestSettingsFile(file: String) {
    coroutineScope.launch {
      LOG.debug { "Request settings file: $file" }
      val content = readSettingsFile(file)
      val hash = HashHelper.calculateSettingsFileHash(content)
      _settingsFileEvents.emit(SettingsFileEvent.Request(file, hash))
    }
  }

  /**
   * Mirrors the roaming-type and blacklist checks of checkComponentAndGetSettingsFile. The
   * export-directory set holds only files already seen by component checks, so it can grow over
   * time and exclude files that earlier passed this filter.
   */
  private fun shouldSettingsFileBeSynced(file: String, roamingType: RoamingType): Boolean {
    return roamingType == RoamingType.DEFAULT && file !in FILE_BASED_SETTINGS_SYNC_BLACKLIST &&
           file !in settingsFilesWithAdditionalExportDirectories
  }

  private fun checkComponentAndGetSettingsFile(stateSpec: State): String? {
    // Only the first non-deprecated storage counts; later storages are never considered.
    val activeStorage = stateSpec.storages.find { !it.deprecated }
    // Checks run in order and the first match wins. Example: storages [old.xml deprecated,
    // editor.xml DEFAULT] with a non-empty additionalExportDirectory → editor.xml is added to the
    // excluded set and null is returned.
    if (activeStorage == null) {
      LOG.warn("Not syncing settings because all storages are deprecated: ${stateSpec.name}")
      return null
    }
    else if (activeStorage.value.isEmpty()) {
      LOG.warn("Not syncing settings because active storage has empty file name: ${stateSpec.name}")
      return null
    }
    else if (activeStorage.roamingType != RoamingType.DEFAULT) {
      LOG.trace { "Not syncing settings because active storage has non-default roaming type: ${stateSpec.name}" }
      return null
    }
    else if (activeStorage.value in FILE_BASED_SETTINGS_SYNC_BLACKLIST) {
      LOG.trace { "Not syncing settings because active storage file is in blacklist: ${stateSpec.name}" }
      return null
    }
    else if (stateSpec.additionalExportDirectory.isNotEmpty()) {
      LOG.trace { "Not syncing settings because of additional export directory: ${stateSpec.name}" }
      settingsFilesWithAdditionalExportDirectories.add(activeStorage.value)
      return null
    }
    return activeStorage.value
  }

  private fun getStateSpec(descriptor: SettingsComponentDescriptor): State? {
    val settingsClass = application.loadClass<Any>(descriptor.implementationClass, descriptor.pluginDescriptor)
    return getStateSpec(settingsClass)
  }

  /**
   * Incremental path: there is no deduplication, so each component sharing a syncable file
   * triggers its own Request.
   */
  private fun processComponent(stateSpec: State?, source: String) {
    LOG.trace { "New component is $source: ${stateSpec?.name}" }
    if (stateSpec != null) {
      val settingsFile = checkComponentAndGetSettingsFile(stateSpec)
      if (settingsFile != null) {
        LOG.debug { "New component is $source and its settings file can be synced: ${stateSpec.name} - $settingsFile" }
        requestSettingsFile(settingsFile)
      }
    }
  }

  private fun processComponentForInitialSync(settingsFileMap: MutableMap<String, String>, stateSpec: State?, source: String) {
    if (stateSpec != null) {
      val settingsFile = checkComponentAndGetSettingsFile(stateSpec)
      if (settingsFile != null) {
        LOG.debug { "Add settings file from $source component: ${stateSpec.name} - $settingsFile" }
        // Avoids re-reading a file already hashed through another component; the first hash
        // computed is kept.
        if (!settingsFileMap.containsKey(settingsFile)) {
          val content = readSettingsFile(settingsFile)
          val hash = HashHelper.calculateSettingsFileHash(content)
          settingsFileMap[settingsFile] = hash
        }
      }
    }
  }
}

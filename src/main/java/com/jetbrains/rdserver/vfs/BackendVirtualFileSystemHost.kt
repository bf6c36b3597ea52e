/*
 * Per-client-session service that maps VirtualFiles to protocol RdFileIds and back, and answers
 * the client's VfsModel requests. Binding a file checks client visibility, assigns an id, fires a
 * properties snapshot and marks the id pending. The client's startSyncing moves the id to
 * syncedFiles with a lifetime handed to BackendVirtualFileSystemHostListener, and stopSyncing
 * terminates that lifetime. While a file is pending or synced, VFS events and permission changes
 * re-send its snapshot. Handlers are installed by EarlyModelInitializer, the pending and synced
 * collections share one lock, and in-memory ids live in soft maps.
 */
package com.jetbrains.rdserver.vfs

import com.intellij.notebook.editor.BackedVirtualFile
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.runAndLogException
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.fileTypes.BinaryFileTypeDecompilers
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.util.adviseSuspend
import com.intellij.openapi.rd.util.setSuspend
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vcs.vfs.VcsVirtualFile
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.ManagingFS
import com.intellij.openapi.vfs.newvfs.NewVirtualFile
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.testFramework.LightVirtualFileBase
import com.intellij.util.IconUtil
import com.intellij.util.application
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.codeWithMe.model.RdFileProperties
import com.jetbrains.codeWithMe.model.RdFileSnapshot
import com.jetbrains.codeWithMe.model.VfsModel
import com.jetbrains.codeWithMe.model.vfsModel
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentIdWithFileId
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.RdFileIdInMem
import com.jetbrains.rd.ide.model.RdFileIdNew
import com.jetbrains.rd.ide.model.RdFileIdOld
import com.jetbrains.rd.lang.toModel
import com.jetbrains.rd.platform.client.getProjectSession
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.adviseUntil
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.permissions.ClientPermissionListener
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.permissions.PermissionModel
import java.io.IOException
import java.security.SecureRandom
import java.util.EventListener
import java.util.UUID
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus

/**
 * Looks up this session's host service, failing if it is absent. Returns null when the file is
 * hidden from the client; otherwise returns the id after a snapshot has been sent.
 */
@Suppress("DEPRECATION")
fun VirtualFile.bind(session: ClientAppSession, sendContent: Boolean = false): RdFileId? {
  val host = (session as ClientSession).getService(BackendVirtualFileSystemHost::class.java)
             ?: error("Can't find service for $session")
  return host.bindFile(this, sendContent)
}

/**
 * Resolves an id through the session's host; the result is null when the id is unknown, the file
 * is hidden, or the lookup fails and is logged.
 */
@Suppress("DEPRECATION")
fun RdFileId.fromModel(session: ClientAppSession): VirtualFile? {
  val host = (session as ClientSession).getService(BackendVirtualFileSystemHost::class.java)
             ?: error("Can't find service for $session")
  return host.findVirtualFile(this)
}

/**
 * JvmName avoids a JVM signature clash with the extension above, which compiles to a static method
 * with the same parameters.
 */
@JvmName("fromModelOf")
fun fromModel(fileId: RdFileId, session: ClientAppSession): VirtualFile? = fileId.fromModel(session)

/**
 * Wraps the bound file id in a document id; returns null for a null or hidden file.
 */
fun createDocumentIdFromFile(session: ClientAppSession, file: VirtualFile?): RdDocumentId? {
  val fileId = file?.bind(session) ?: return null
  return RdDocumentIdWithFileId(fileId)
}

/**
 * This service operates with files from a client-specific file system. This file system depends on host, it may be a physical
 * FS, in-memory temporary FS, wrapper in a client-specific permission model or anything else loaded in IntelliJ Application.
 */
class BackendVirtualFileSystemHost(private val session: ClientAppSession) : LifetimedService() {
  /**
   * Both are getters, so the manager and the model are fetched on each use.
   */
  private val permissionManager: ClientPermissionManager get() = ClientPermissionManager.getInstance(session)
  private val vfsModel: VfsModel get() = session.protocol.vfsModel

  // mask applied to backend file ids before they are sent to the frontend
  private val secretNumber = SecureRandom().nextInt(Int.MAX_VALUE)
  /**
   * Guards syncedFiles and pendingFiles together, so membership checks see both collections
   * consistently.
   */
  private val lock = Any()
  /**
   * Files the client has started syncing. Each lifetime is nested in the service lifetime and is
   * terminated on stopSyncing, which ends that file's synchronizer work.
   */
  private val syncedFiles = linkedMapOf<RdFileId, LifetimeDefinition>() // synchronise guarded
  /**
   * Files whose snapshot syncFile has sent but for which startSyncing has not yet arrived.
   */
  private val pendingFiles = linkedSetOf<RdFileId>() // synchronise guarded

  /**
   * Two-way mapping for in-memory ids. Soft references let unreferenced files be collected; after
   * that their ids no longer resolve, and a new id is minted on the next bind.
   */
  private val idToLightVirtualFile: ConcurrentMap<RdFileId, VirtualFile> = ContainerUtil.createConcurrentSoftValueMap()
  private val lightVirtualFileToId: MutableMap<VirtualFile, RdFileId> = ContainerUtil.createSoftKeySoftValueMap()

  /**
   * Installs all VfsModel handlers and subscriptions; the listeners and subscriptions end with
   * serviceLifetime.
   */
  private fun bindToModel(vfsModel: VfsModel) {
    val fileSystemHostListener = application.messageBus.syncPublisher(BackendVirtualFileSystemHostListener.TOPIC)

    // Answers a client lookup by id or, failing that, by local path. Results are snapshots sent
    // through syncFile, so every found file becomes pending.
    vfsModel.findFile.setSuspend(Dispatchers.Default) { _, params ->
      fun VirtualFile.syncFileOrNull(fileId: RdFileId?): RdFileSnapshot {
        if (params.forceVfsRefresh) {
          // Synchronous, non-recursive refresh of this one file before its properties are read.
          VfsUtil.markDirtyAndRefresh(false, false, false, this)
        }
        return syncFile(fileId ?: toRdFileId(this), this, params.sendContent)
      }

      val fileId = params.id
      val path = params.path
      when {
        // The id branch wins when both are given; visibility is checked inside findVirtualFile.
        fileId != null -> findVirtualFile(fileId)?.syncFileOrNull(fileId)
        // Paths are looked up only in the local file system, and the visibility check is done
        // explicitly here.
        path != null -> LocalFileSystem.getInstance()
          .findFileByPath(path)
          ?.takeIf { permissionManager.isVisible(it) }
          ?.syncFileOrNull(null)
        else -> null
      }
    }

    // Moves the id from pending to synced under the lock, then notifies listeners outside the lock
    // with the new lifetime, which BackendVirtualFileExtrasSynchronizer uses as its coroutine
    // scope.
    vfsModel.startSyncing.adviseSuspend(serviceLifetime, Dispatchers.Default) { fileId ->
      val lifetimeDefinition = LifetimeDefinition(serviceLifetime)

      synchronized(lock) {
        pendingFiles.remove(fileId)
        syncedFiles[fileId] = lifetimeDefinition
        if (LOG.isDebugEnabled) {
          LOG.debug("Starting to sync file ${fileId}")
        }
      }
      fileSystemHostListener.fileSynchronized(session, fileId, lifetimeDefinition.lifetime)
    }

    vfsModel.stopSyncing.adviseSuspend(serviceLifetime, Dispatchers.Default) { fileIds ->
      synchronized(lock) {
        // toSet drops duplicate ids, and ids that are not being synced are ignored.
        for (fileToRemove in fileIds.toSet()) {
          syncedFiles.remove(fileToRemove)?.terminate()
        }

        if (LOG.isDebugEnabled) {
          LOG.debug("Stopped syncing of files ${fileIds.joinToString()}")
        }
      }
    }

    // Re-sends a properties-only snapshot when a synced or pending file is renamed, changes
    // writability, moves or is deleted; other files and other events are ignored.
    application.messageBus.subscribe(serviceLifetime, VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
      override fun after(events: List<VFileEvent>) {
        for (event in events) {
          when (event) {
            is VFilePropertyChangeEvent if event.propertyName == VirtualFile.PROP_WRITABLE ||
                                           event.propertyName == VirtualFile.PROP_NAME -> {
              val file = event.file ?: continue
              val fileId = toRdFileId(file)
              val isOpenedInIDE = synchronized(lock) { (syncedFiles.keys + pendingFiles).contains(fileId) }
              if (!isOpenedInIDE) continue
              vfsModel.updates.fire(RdFileSnapshot(fileId, file.toModel(false)))
            }
            is VFileMoveEvent, is VFileDeleteEvent -> {
              val file = event.file ?: continue
              val fileId = toRdFileId(file)
              val isOpenedInIDE = synchronized(lock) { (syncedFiles.keys + pendingFiles).contains(fileId) }
              if (!isOpenedInIDE) continue
              // After a delete the file is invalid, so the snapshot reports isVisible as false.
              vfsModel.updates.fire(RdFileSnapshot(fileId, file.toModel(false)))
            }

            else -> {}
          }
        }
      }
    })

    // With a known project, the read waits until documents are committed; otherwise it runs
    // unconstrained. An unresolvable file yields null.
    vfsModel.getFileIcon.setSuspend(Dispatchers.Default) { _, param ->
      withContext(Dispatchers.Default) {
        val project = session.getProjectSession(param.projectId)?.project
        val constraints = project?.let { arrayOf(ReadConstraint.withDocumentsCommitted(it)) } ?: emptyArray()
        constrainedReadAction(*constraints) r@{
          if (LOG.isTraceEnabled) LOG.trace("getFileIcon request for $param...")

          val file = findVirtualFile(param.fileId) ?: return@r null
          val icon = IconUtil.getIcon(file, param.flags, project)
          icon.toModel()
        }
      }
    }

    // A missing or hidden file yields an empty array rather than null.
    vfsModel.getContent.setSuspend(Dispatchers.Default) { _, fileId ->
      findVirtualFile(fileId)?.let { contentsToByteArrayDecompileIfNeeded(it) } ?: ByteArray(0)
    }

    // The nested disposable ties this bus connection to serviceLifetime.
    serviceLifetime.createNestedDisposable().let {
      application.messageBus.connect(it).subscribe(ClientPermissionListener.TOPIC, object : ClientPermissionListener {
        override fun permissionsChanged(session: ClientAppSession, old: PermissionModel, new: PermissionModel) {
          if (this@BackendVirtualFileSystemHost.session != session) return
          // Every synced or pending file is re-sent; a file that is now hidden or gone resolves to
          // null and is sent with null properties.
          val openedFiles = synchronized(lock) { syncedFiles.keys + pendingFiles }
          openedFiles.forEach {
            vfsModel.updates.fire(RdFileSnapshot(it, findVirtualFile(it)?.toModel(false)))
          }
        }
      })
    }
  }

  /**
   * Suspends until the VfsModel connected flag becomes true; adviseUntil stops listening after the
   * first true value.
   */
  internal suspend fun awaitProtocolVfsConnection(lifetime: Lifetime) {
    val vfsConnected = CompletableDeferred<Unit>()
    vfsModel.connected.adviseUntil(lifetime) {
      if (!it) return@adviseUntil false
      vfsConnected.complete(Unit)
      true
    }
    return vfsConnected.await()
  }

  fun findVirtualFile(fileId: RdFileId): VirtualFile? {
    // runAndLogException logs any exception and returns null, so callers see a failure as a
    // missing file.
    return LOG.runAndLogException { findVirtualFileImpl(fileId) }
  }

  private fun findVirtualFileImpl(fileId: RdFileId): VirtualFile? {
    val file = when (fileId) {
      is RdFileIdNew -> {
        // Ids minted against a different ManagingFS instance are rejected because their creation
        // timestamp differs.
        if (fileId.managingFsCreationTimestamp != ManagingFS.getInstance().creationTimestamp) return null
        VirtualFileManager.getInstance().findFileById(fileId.backendId) ?: return null
      }
      is RdFileIdOld -> {
        // Path-based ids name their file system by protocol; an unknown protocol is logged as an
        // error.
        val fileSystem = VirtualFileManager.getInstance().getFileSystem(fileId.protocol) ?: run {
          LOG.error("file system is not found for $fileId")
          return null
        }
        fileSystem.findFileByPath(fileId.path) ?: return null
      }
      is RdFileIdInMem -> idToLightVirtualFile[fileId] ?: return null
      else -> return null
    }

    // Every kind of id must pass the client permission check before the file is returned.
    if (!permissionManager.isVisible(file)) return null
    return file
  }

  /**
   * Unwraps backed files to their origin, then chooses the id kind. Persistent VFS files get a
   * numeric id, other files except light and VCS files get a protocol-plus-path id, and the rest
   * get a cached random UUID.
   */
  private fun toRdFileId(virtualFile: VirtualFile): RdFileId {
    var file = virtualFile
    while (file is BackedVirtualFile) file = file.originFile
    return when {
      file is NewVirtualFile -> {
        val backendId = file.id
        val frontendId = when {
          // The frontend id equals the backend id only for the controller with the registry flag
          // on; otherwise it is masked. For example, id 5 with secretNumber 3 gives 5 xor 3 = 6.
          session.isController && Registry.`is`("editor.rd.reopen.editors.on.frontend") -> file.id
          else -> file.id xor secretNumber
        }
        RdFileIdNew(backendId, frontendId, ManagingFS.getInstance().creationTimestamp)
      }
      file !is LightVirtualFileBase && file !is VcsVirtualFile -> RdFileIdOld(file.fileSystem.protocol, file.path)
      else -> lightVirtualFileToId[file] ?: run {
        val id = RdFileIdInMem(UUID.randomUUID().toString())
        idToLightVirtualFile[id] = file
        lightVirtualFileToId[file] = id
        id
      }
    }
  }

  /**
   * Builds the client-facing properties. Content is read only on request, and an invalid file is
   * reported as not visible.
   */
  private fun VirtualFile.toModel(sendContent: Boolean): RdFileProperties = RdFileProperties(
    name = this.name,
    path = this.path,
    vfsTag = this.fileSystem.protocol,
    isVisible = permissionManager.isVisible(this) && this.isValid,
    timestamp = timeStamp,
    modificationStamp = modificationStamp,
    length = length,
    content = when {
      sendContent -> contentsToByteArraySafe(this)
      else -> null
    },
    writable = isWritable,
    fileType = fileType.toModel(),
    splitForbidden = FileEditorManagerImpl.forbidSplitFor(this),
  )

  /**
   * Never throws: any failure is logged and becomes an empty array, which callers cannot tell
   * apart from an empty file.
   */
  private fun contentsToByteArraySafe(file: VirtualFile): ByteArray {
    return try {
      file.contentsToByteArray()
    }
    catch (ioException: IOException) {
      LOG.warn("IO exception occurred while reading content of file '$file'. Empty byte array will be returned", ioException)
      ByteArray(0)
    }
    catch (uoException: UnsupportedOperationException) {
      LOG.warn("Virtual file '$file' doesn't support reading content. Empty byte array will be returned", uoException)
      ByteArray(0)
    }
    catch (t: Throwable) {
      LOG.error("Unexpected exception occurred while reading content of file '$file'. Empty byte array will be returned", t)
      ByteArray(0)
    }
  }

  /**
   * For compiled classes `file.contentsToByteArray()` returns contents of a binary *.class file.
   * We'd like to show decompiled source code instead.
   */
  private fun contentsToByteArrayDecompileIfNeeded(file: VirtualFile): ByteArray? {
    if (!file.fileType.isBinary) {
      return contentsToByteArraySafe(file)
    }

    try {
      val decompiler = BinaryFileTypeDecompilers.getInstance().forFileType(file.fileType)
      if (decompiler != null) {
        if (LOG.isDebugEnabled) {
          LOG.debug("decompiling file $file...")
        }
        return decompiler.decompile(file).toString().toByteArray()
      }
    }
    catch (t: Throwable) {
      LOG.warn("error while decompiling file $file", t)
    }

    return contentsToByteArraySafe(file)
  }

  /**
   * Registers the file for syncing with the client and returns its id, or null if the file isn't visible to the client
   *
   * @param file file to sync
   * @param sendContent whether the whole file content should be sent along with the file (expensive)
   */
  fun bindFile(file: VirtualFile, sendContent: Boolean = false): RdFileId? {
    if (!permissionManager.isVisible(file)) {
      LOG.warn("Read-access denied for ${session} virtualFile=$file")
      return null
    }

    // A snapshot is sent on every call, even for files already being synced; only unsynced ids are
    // added to pending.
    return toRdFileId(file)
      .also { fileId -> syncFile(fileId, file, sendContent) }
  }

  private fun syncFile(fileId: RdFileId, file: VirtualFile?, sendContent: Boolean): RdFileSnapshot {
    if (LOG.isTraceEnabled) {
      LOG.trace("Syncing file with fileId=$fileId for file=$file")
    }

    // Properties, possibly with content, are built before the lock is taken, so file reads do not
    // hold it.
    val snapshot = RdFileSnapshot(fileId, file?.toModel(sendContent))
    synchronized(lock) {
      if (fileId !in syncedFiles) {
        pendingFiles.add(fileId)
      }
    }
    if (LOG.isTraceEnabled) {
      LOG.trace("Sending file snapshot: $snapshot")
    }
    // The returned snapshot is also what findFile replies with.
    vfsModel.updates.fire(snapshot)

    return snapshot
  }

  internal class EarlyModelInitializer : RemoteClientSessionListener {
    /**
     * Binds each session's host to that session's own VfsModel before the app session finishes
     * initializing.
     */
    override fun beforeAppSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
      val model = session.protocol.vfsModel
      val host = session.getService(BackendVirtualFileSystemHost::class.java) ?: error("Can't find service for $session")
      host.bindToModel(model)
    }
  }

  interface Listener : EventListener {
    fun onSyncedFileAdded(fileId: RdFileId)
    fun onSyncedFileRemoved(fileId: RdFileId)
  }

  /**
   * Returns a copy of the synced ids; pending ids are not included.
   */
  fun getSyncedFileIds(): List<RdFileId> = syncedFiles.keys.toList()

  companion object {
    private val LOG = logger<BackendVirtualFileSystemHost>()

    @Deprecated("use helper functions bind/fromModel")
    @ApiStatus.ScheduledForRemoval
    fun getInstance(session: ClientProjectSession): BackendVirtualFileSystemHost = session.appSession.let {
      it.getService(BackendVirtualFileSystemHost::class.java) ?: error("Can't find service for $it")
    }
  }
}

package com.jetbrains.rdserver.vfs

import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.messages.Topic
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.util.lifetime.Lifetime

/** Told when a client starts syncing a file; [synchronizationLifetime] ends when it stops. */
interface BackendVirtualFileSystemHostListener {
  companion object {
    /**
     * NONE: a message published on the application bus reaches only its own subscribers, not those
     * of project buses.
     */
    @Topic.AppLevel
    val TOPIC: Topic<BackendVirtualFileSystemHostListener> = Topic(BackendVirtualFileSystemHostListener::class.java, Topic.BroadcastDirection.NONE)
  }

  /**
   * Work tied to synchronizationLifetime stops when the client stops syncing the file.
   */
  fun fileSynchronized(session: ClientAppSession, fileId: RdFileId, synchronizationLifetime: Lifetime)
}

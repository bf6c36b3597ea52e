/*
 * Implements document sync by waiting for pending patch engine requests.
 */
package com.jetbrains.rdserver.requests

import com.intellij.platform.rpc.backend.impl.DocumentSync

class DocumentSyncImpl : DocumentSync {
  override suspend fun awaitDocumentSync() {
    awaitPatchEngine()
  }
}

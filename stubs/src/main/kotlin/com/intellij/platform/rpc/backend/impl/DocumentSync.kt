// Stand-in for the IDE platform: what the backend's RPC layer waits for before it runs a frontend's call on documents.
package com.intellij.platform.rpc.backend.impl

import com.intellij.openapi.extensions.ExtensionPointName

interface DocumentSync {
  /** Suspends until the documents the caller's client edited are in step with it. */
  suspend fun awaitDocumentSync()

  companion object {
    val EP_NAME: ExtensionPointName<DocumentSync> =
      ExtensionPointName("com.intellij.platform.rpc.backend.documentSync", DocumentSync::class.java)
  }
}

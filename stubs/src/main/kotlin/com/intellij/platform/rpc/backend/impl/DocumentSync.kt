// Stand-in for the IDE platform: what the backend's RPC layer waits for before it runs a frontend's call on documents.
package com.intellij.platform.rpc.backend.impl

interface DocumentSync {
  /** Suspends until the documents the caller's client edited are in step with it. */
  suspend fun awaitDocumentSync()
}

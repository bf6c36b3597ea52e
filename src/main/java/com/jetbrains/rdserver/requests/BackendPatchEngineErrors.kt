/*
 * Builds and throws the error for a patch request whose editor cannot be found in the session.
 */
package com.jetbrains.rdserver.requests

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.requests.PatchEngineFailedException
import com.jetbrains.rd.ide.requests.PatchEngineRecentlyRemovedEditorException
import com.jetbrains.rdserver.editors.BackendEditorHost

fun patchEngineNoEditor(session: ClientAppSession, editorId: TextControlId): Nothing {
  val editorHost = BackendEditorHost.getInstance(session)
  val text = "Editor with id='$editorId' is not found"
  // An editor that the host reports as recently unbound gets its own exception type, so callers
  // can tell a just-closed editor from an unknown id.
  throw if (editorHost.isRecentlyUnbound(editorId)) {
    PatchEngineRecentlyRemovedEditorException(text)
  }
  else {
    PatchEngineFailedException(text)
  }
}

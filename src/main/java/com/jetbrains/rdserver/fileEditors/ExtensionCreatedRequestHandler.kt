/*
 * Resolves a frontend request to open a file into a composite id or a failure. If the id does not
 * map to a file, or the listener judges it incorrect, recovery falls to the URL. Otherwise the
 * guest editor manager opens the file and the composite is mapped back to its id.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.ide.model.FailedRequestComposite
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId
import com.jetbrains.rd.ide.model.RequestCompositeQuery
import com.jetbrains.rd.ide.model.RequestCompositeResponse
import com.jetbrains.rd.ide.model.SuccessfulRequestComposite
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.vfs.fromModel

internal class ExtensionCreatedRequestHandler(
  private val session: ClientProjectSession,
  private val listener: BackendFileEditorHost.MyProtocolListener,
) {
  suspend operator fun invoke(lifetime: Lifetime, query: RequestCompositeQuery): RequestCompositeResponse {
    // Destructuring takes the query's first two components, the file id and the nullable URL.
    val (fileId, fileUrl) = query

    if (BackendFileEditorHost.LOG.isTraceEnabled) {
      BackendFileEditorHost.LOG.trace("[file] MyProtocolListener\$extensionCreated\$requestComposite.set: fileId=$fileId")
    }

    val file = fileId.fromModel(session.appSession)

    return if (file == null || with(listener) { file.isIncorrect(fileId, fileUrl) }) {
      // Without a URL there is nothing left to resolve from, so an error is logged and a failure
      // is returned.
      if (fileUrl == null) {
        BackendFileEditorHost.LOG.error("File not found: fileId=" + fileId + " and fileUrl is null")
        FailedRequestComposite()
      } else {
        listener.getProperFileIdFromUrl(fileUrl, session)
      }
    } else {
      if (Registry.`is`("rdserver.editor.force.file.not.found", false)) {
        listener.allowToFound.remove(fileId)
      }

      // Focus is requested, but the composite is not made current. The open waits for the
      // composite only when asynchronous creation is not allowed. The id comes from the host's
      // compositeToId map first, then from a BackendEditorComposite's own id; any other composite
      // without a map entry yields null.
      val compositeId: RdFileEditorCompositeId? = GuestFileEditorManager.getInstance(session)
        .openFileAsync(
          file = file,
          options = FileEditorOpenOptions(
            selectAsCurrent = false,
            requestFocus = true,
            waitForCompositeOpen = !isAsyncEditorCreationAllowed(session),
          ),
          isRequestedFromFrontend = true
        ).let { composite ->
          BackendFileEditorHost.getInstance(session).compositeToId[composite]
            ?: (composite as? BackendEditorComposite)?.compositeId
        }

      // A missing id is logged as a warning, not an error, and still answered with a failure.
      if (compositeId == null) {
        BackendFileEditorHost.LOG.warn("Composite id is not found for EditorComposite(file=${file.name})")
        FailedRequestComposite()
      } else {
        SuccessfulRequestComposite(compositeId)
      }
    }
  }
}

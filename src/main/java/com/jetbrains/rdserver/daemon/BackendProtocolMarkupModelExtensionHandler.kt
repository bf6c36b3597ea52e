package com.jetbrains.rdserver.daemon

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Binds the extensions of a client's markup model to the backend, once per markup model contributor.
 */
interface BackendProtocolMarkupModelExtensionHandler {
  companion object {
    val EP_NAME: ExtensionPointName<BackendProtocolMarkupModelExtensionHandler> = ExtensionPointName("com.intellij.rdserver.markupModelExtensionHandler")
  }

  /**
   * A handler may return at once for contributors it does not handle, as the folding binder does;
   * what it registers should end with [lifetime].
   */
  fun consume(lifetime: Lifetime, extensions: List<MarkupModelExtension>, contributor: BackendMarkupModelContributor)
}

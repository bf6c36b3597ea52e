/*
 * Routes patch versions and patch items to extension handlers, choosing each handler by the
 * runtime class of the value. Versions go through validate and update, and items go through apply,
 * in whatever order the caller uses. A throwing handler is logged, not rethrown.
 */
package com.jetbrains.rdserver.rdPatchHandlers

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.runAndLogException
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rd.platform.util.TwoKeyedExtensionCache

private val logger = logger<BackendRdPatchHandlerRegistry>()

@Service
class BackendRdPatchHandlerRegistry {
  /** handlers looked up by version class or by item class */
  private val itemHandlersCache =
    TwoKeyedExtensionCache<RdPatchItemVersion, RdPatchItem, BackendRdPatchItemHandler<RdPatchItemVersion, RdPatchItem>>(
      BackendRdPatchItemHandler.EP
    )

  // An empty list gives true, and checking stops at the first handler that returns false or
  // throws.
  fun validate(versions: List<RdPatchItemVersion>, context: BackendRdPatchContext): Boolean {
    return versions.all { item ->
      logger.runAndLogException {
        val handler = itemHandlersCache.getByKey1(item.javaClass)
        handler.validate(item, context)
      } ?: false
    }
  }

  // Each call is wrapped on its own, so one throwing handler does not stop the rest.
  fun update(versions: List<RdPatchItemVersion>, context: BackendRdPatchContext) {
    versions.forEach { item ->
      logger.runAndLogException {
        val handler = itemHandlersCache.getByKey1(item.javaClass)
        handler.update(item, context)
      }
    }
  }

  suspend fun apply(items: List<RdPatchItem>, context: BackendRdPatchContext): Boolean {
    items.forEach { item ->
      val result = logger.runAndLogException {
        val handler = itemHandlersCache.getByKey2(item.javaClass)
        handler.apply(item, context)
      }
      // a failed handler counts as success
      if (result == false) {
        // Items after a false result are not applied.
        return false
      }
    }
    return true
  }

  companion object {
    /**
     * Returns the application-level service instance.
     */
    fun getInstance(): BackendRdPatchHandlerRegistry = service()
  }
}

/*
 * Keeps an application-wide map from split component id to the coroutine scope that owns it.
 * Registration stores the scope and removes the entry once that scope is cancelled. Subscribing
 * returns a deferred that completes when the registered scope is cancelled, or at once if none is
 * registered.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.ui.split.SplitComponentId
import com.intellij.util.awaitCancellationAndInvoke
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlin.jvm.JvmStatic

@Service(Service.Level.APP)
internal class SplitComponentScopesManager {
    private val scopes = ConcurrentHashMap<SplitComponentId, CoroutineScope>()

    fun registerSplitComponent(scope: CoroutineScope, id: SplitComponentId) {
        // Only the first scope stored for an id is kept and watched, and a later registration
        // under the same id is ignored while that entry exists.
        val existed = scopes.putIfAbsent(id, scope)
        if (existed == null) {
            scope.awaitCancellationAndInvoke {
                scopes.remove(id)
            }
        }
    }

    fun subscribeOnComponentDispose(id: SplitComponentId): Deferred<Unit> {
        val scopeCompleter = CompletableDeferred<Unit>()

        val scope = scopes[id]
        // An id that was never registered, or was already removed after cancellation, counts as
        // disposed.
        if (scope == null) {
            scopeCompleter.complete(Unit)
        } else {
            scope.awaitCancellationAndInvoke {
                scopeCompleter.complete(Unit)
            }
        }

        return scopeCompleter
    }

    companion object {
        @JvmStatic
        fun getInstance(): SplitComponentScopesManager = ApplicationManager.getApplication().service()
    }
}

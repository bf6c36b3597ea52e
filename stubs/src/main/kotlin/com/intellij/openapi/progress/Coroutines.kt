// Stand-in for the IDE platform: blocking on coroutines from code that is not suspending.
package com.intellij.openapi.progress

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

/** Runs [action] to its end on this thread, under the current client id. */
fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking(ClientId.current.asContextElement(), action)

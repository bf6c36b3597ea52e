// Stand-in for the IDE platform: coroutine helpers.
package com.intellij.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Runs [action] once the scope is cancelled. */
fun CoroutineScope.awaitCancellationAndInvoke(action: suspend () -> Unit): Job = launch {
  try {
    awaitCancellation()
  }
  finally {
    withContext(NonCancellable) { action() }
  }
}

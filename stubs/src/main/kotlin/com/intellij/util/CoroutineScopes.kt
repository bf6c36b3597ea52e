// Stand-in for the IDE platform: work a coroutine scope does when it is cancelled.
package com.intellij.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Runs [action] once the scope is cancelled, itself not cancellable. */
fun CoroutineScope.awaitCancellationAndInvoke(action: suspend CoroutineScope.() -> Unit): Job =
  launch(start = CoroutineStart.UNDISPATCHED) {
    try {
      awaitCancellation()
    }
    finally {
      withContext(NonCancellable, action)
    }
  }

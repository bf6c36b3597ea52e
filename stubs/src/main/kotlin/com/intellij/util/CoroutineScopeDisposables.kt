// Stand-in for the IDE platform: a disposable that lives as long as a coroutine scope.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

/** Disposed when the scope's job completes or is cancelled. */
fun CoroutineScope.asDisposable(): Disposable {
  val disposable = Disposer.newDisposable("CoroutineScope disposable")
  coroutineContext.job.invokeOnCompletion { Disposer.dispose(disposable) }
  return disposable
}

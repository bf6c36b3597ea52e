// Stand-in for the IDE platform: a child disposable that is disposed on the EDT.
package com.intellij.xdebugger.impl.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.util.Disposer

/** Disposed on the EDT after this disposable is disposed. */
fun Disposable.createEdtDisposable(): Disposable {
  val child = Disposer.newDisposable("EDT disposable")
  Disposer.register(this) { runInEdt { Disposer.dispose(child) } }
  return child
}

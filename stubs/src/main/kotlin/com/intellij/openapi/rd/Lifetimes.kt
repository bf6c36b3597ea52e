// Stand-in for the protocol library's IDE integration: lifetimes and disposables bound to each other.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** A disposable that is disposed when the lifetime ends. */
fun Lifetime.createNestedDisposable(debugName: String = "lifetimeToDisposable"): Disposable {
  val disposable = Disposer.newDisposable(debugName)
  if (!onTerminationIfAlive { Disposer.dispose(disposable) }) Disposer.dispose(disposable)
  return disposable
}

/** A lifetime that ends when the disposable is disposed. */
fun Disposable.defineNestedLifetime(): LifetimeDefinition {
  val definition = LifetimeDefinition()
  if (!Disposer.tryRegister(this) { definition.terminate() }) definition.terminate()
  return definition
}

fun Disposable.createLifetime(): Lifetime = defineNestedLifetime().lifetime

/** Disposes this when the lifetime ends. */
fun Disposable.attachAsChildTo(lifetime: Lifetime) {
  if (!lifetime.onTerminationIfAlive { Disposer.dispose(this) }) Disposer.dispose(this)
}

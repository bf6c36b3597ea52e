// Stand-in for the IDE platform: lifetime helpers.
package com.intellij.remoteDev.util

import com.jetbrains.rd.util.lifetime.Lifetime

/** Runs [action] when the lifetime ends, or at once when it already has. */
fun Lifetime.onTerminationOrNowSafe(action: () -> Unit) {
  if (!onTerminationIfAlive(action)) action()
}

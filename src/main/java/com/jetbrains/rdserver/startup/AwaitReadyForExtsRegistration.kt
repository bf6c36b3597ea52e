/*
 * Suspends until the solution's readyForExtsRegistration property next holds true, then returns
 * that value.
 */
package com.jetbrains.rdserver.startup

import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.threading.coroutines.nextTrueValue

internal suspend fun awaitReadyForExtsRegistration(solution: Solution): Boolean {
  return solution.solutionLifecycle.readyForExtsRegistration.nextTrueValue()
}

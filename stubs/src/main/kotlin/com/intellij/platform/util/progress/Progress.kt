// Stand-in for the IDE platform: steps of a coroutine's progress; nothing shows progress here, so the steps just run.
package com.intellij.platform.util.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> indeterminateStep(text: String?, action: suspend CoroutineScope.() -> T): T = coroutineScope(action)

/** Reports the progress of a known number of items, one step an item. */
class ProgressReporter internal constructor() {
  suspend fun <T> itemStep(action: suspend CoroutineScope.() -> T): T = coroutineScope(action)
}

/**
 * The size is ignored here, unlike the platform, which splits the progress among the items.
 */
suspend fun <T> reportProgress(size: Int, action: suspend (reporter: ProgressReporter) -> T): T = action(ProgressReporter())

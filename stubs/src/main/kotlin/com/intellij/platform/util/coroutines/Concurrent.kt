// Stand-in for the IDE platform: coroutine helpers.
package com.intellij.platform.util.coroutines

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Maps every item in its own coroutine; the results keep the items' order. */
suspend fun <T, R> Collection<T>.mapConcurrent(action: suspend (T) -> R): List<R> = coroutineScope {
  map { async { action(it) } }.awaitAll()
}

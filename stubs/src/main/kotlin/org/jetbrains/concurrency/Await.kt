// Stand-in for the IDE platform: waiting for a promise in a coroutine.
package org.jetbrains.concurrency

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T> Promise<T>.await(): T = suspendCancellableCoroutine { continuation ->
  onSuccess { continuation.resume(it) }
  onError { continuation.resumeWithException(it) }
}

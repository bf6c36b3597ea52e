/*
 * Ties watching a local process's listening ports to that process's run: a coroutine on a lifetime
 * nested in the caller's waits for the pid, then reports ports through the handler, and process
 * termination ends the nested lifetime.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.execution.portsWatcher.ListeningPortHandler
import com.intellij.execution.portsWatcher.ProcessPortsWatcher
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.util.Key
import com.intellij.platform.eel.provider.LocalEelDescriptor
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
internal class PortForwardingProcessListener(lifetime: Lifetime, pid: Deferred<Long?>, handler: ListeningPortHandler) : ProcessListener {

  /**
   * Ending it here leaves the caller's lifetime alive, while ending the caller's lifetime ends
   * this one too.
   */
  private val processListenerLifetimeDefinition: LifetimeDefinition = lifetime.createNested()

  init {
    processListenerLifetimeDefinition.launch {
      // A null pid ends the coroutine without any watching.
      val longPid = pid.await() ?: return@launch
      // Watching runs in the coroutine launched on the nested lifetime and ends when that lifetime
      // ends.
      ProcessPortsWatcher.startWatching(LocalEelDescriptor, longPid, handler, this)
    }
  }

  /**
   * Wraps a known pid in a completed deferred, so the await in init returns at once.
   */
  constructor(lifetime: Lifetime, pid: Long, handler: ListeningPortHandler) : this(lifetime, CompletableDeferred(pid), handler)

  override fun startNotified(event: ProcessEvent) {}

  override fun processTerminated(event: ProcessEvent) {
    processListenerLifetimeDefinition.terminate()
  }

  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}

}

/*
 * Turns one build event into its protocol model and fires it on an async signal. For a start event
 * it first binds the build view's console editor under the given lifetime, so the model can carry
 * that console's text control id. BuildHost creates one of these for each event and runs it on the
 * UI thread.
 */
package com.jetbrains.rdserver.build

import com.intellij.build.AbstractViewManager
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.StartBuildEvent
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.ide.model.BuildEventModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IAsyncSignal
import com.jetbrains.rdserver.execution.configurations.BackendRunContentHost

class BuildEventRunnable(private val event: BuildEvent,
                         private val viewService: AbstractViewManager,
                         private val buildId: Any,
                         private val session: ClientProjectSession,
                         private val signal: IAsyncSignal<BuildEventModel>,
                         private val lifetime: Lifetime) : Runnable {
  override fun run() {
    // Only a started build carries its console; bind it so the model can refer to its text control
    val console = if (event is StartBuildEvent) viewService.getBuildView(buildId)?.consoleView
    else null
    // Stays null for events other than start events, and when the build has no view or console, so
    // the model then carries no text control.
    var textControlId: TextControlId? = null
    console?.let { textControlId = BackendRunContentHost.bindConsoleEditor(lifetime, session, console) }

    val buildEvent = event.toProtocolModel(session.project, buildId, textControlId)
    signal.fire(buildEvent)
  }
}

/*
 * Mirrors a local terminal widget into a remote BeTerminalWidget model. convert puts a snapshot of
 * the screen into the model's initial state and forwards each text addition from the underlying
 * console through a buffered shared flow to the model's output signal. It also writes input
 * arriving from the model into the terminal's tty connector. Forwarded output is held back until
 * the initial state changes to null, so the snapshot always comes before later text. Every
 * subscription ends with the given lifetime.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.execution.ui.ObservableConsoleView
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.terminal.JBTerminalWidget
import com.intellij.terminal.TerminalExecutionConsole
import com.jetbrains.codeWithMe.model.BeTerminalWidget
import com.jetbrains.codeWithMe.model.BeTerminalWidgetOutput
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseUntil
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableSharedFlow

class TerminalWidgetConverter : RdConverter<JBTerminalWidget> {
  override fun convert(component: JBTerminalWidget, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val project = component.project
    val widgetModel = BeTerminalWidget(project.getRdProjectId())
    // The flow and its gate must exist before text listening starts, because the listener flushes
    // pending text at once.
    val outputFlow = createOutputFlow(widgetModel, lifetime)
    adviseOnTextChange(widgetModel, component, outputFlow, lifetime)
    adviseOnRemoteInput(widgetModel, component, lifetime)
    return widgetModel
  }

  private fun adviseOnRemoteInput(widgetModel: BeTerminalWidget, component: JBTerminalWidget,lifetime: Lifetime) {
    // Each received string is encoded as UTF-8 bytes and written straight to the tty, as if it
    // were typed locally.
    widgetModel.input.advise(lifetime) { remoteUserInput -> component.ttyConnector.write(remoteUserInput.toByteArray()) }
  }

  private fun adviseOnTextChange(widgetModel: BeTerminalWidget, component: JBTerminalWidget, outputFlow: MutableSharedFlow<BeTerminalWidgetOutput>, lifetime: Lifetime) {
    widgetModel.initialState.set(component.createScreenStateModel())

    val widget = component.getData(LangDataKeys.CONSOLE_VIEW.getName()) as? TerminalExecutionConsole
    // Without the console view, no output is forwarded, though the initial snapshot has already
    // been set.
    if (widget == null) {
      logger.error("Failed to get TerminalExecutionConsole from JBTerminalWidget, title = ${component.terminalTitle}")
      return
    }
    widget.addChangeListener(
      object : ObservableConsoleView.ChangeListener {
        override fun textAdded(text: String, type: ConsoleViewContentType) {
          // The buffer is effectively unbounded and the collector subscribed before any emission,
          // so tryEmit does not drop text here.
          outputFlow.tryEmit(BeTerminalWidgetOutput(text, type.name))
        }
      },
      lifetime.createNestedDisposable()
    )
    widget.flushImmediately()
  }

  private fun createOutputFlow(widgetModel: BeTerminalWidget, lifetime: Lifetime): MutableSharedFlow<BeTerminalWidgetOutput> {
    // The near-unbounded buffer lets emissions queue while the collector is suspended on the gate.
    val outputFlow = MutableSharedFlow<BeTerminalWidgetOutput>(extraBufferCapacity = Int.MAX_VALUE)

    val initialStateCreated = CompletableDeferred<Unit>()
    // Started undispatched, so the collector subscribes before any text is emitted.
    lifetime.launch(start = CoroutineStart.UNDISPATCHED) {
      outputFlow.collect {
        initialStateCreated.await()
        widgetModel.output.fire(it)
      }
    }
    // Output is held back until the initial state has been set back to null
    widgetModel.initialState.change.adviseUntil(lifetime) {
      // Non-null changes, such as the snapshot set in adviseOnTextChange, keep the subscription
      // waiting; returning true ends it.
      if (it != null) return@adviseUntil false
      initialStateCreated.complete(Unit)
      true
    }
    return outputFlow
  }

  companion object {
    private val logger = logger<TerminalWidgetConverter>()
  }
}

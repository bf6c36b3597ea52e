/*
 * Converts two host-side components that keep working after conversion. A terminal console widget
 * becomes a BeTerminalWidget: its screen comes first as initialState, and text printed later is
 * held until the client clears initialState, then sent as output. Input from the client goes to
 * the widget's tty connector. A split component placeholder becomes a BeSplitComponentControl
 * identified by place and model uid, and SplitComponentApi completes a disposal subscription when
 * the placeholder's coroutine scope is cancelled.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.platform.rpc.backend.RemoteApiProvider
import com.intellij.terminal.JBTerminalWidget
import com.intellij.terminal.TerminalExecutionConsole
import com.intellij.ui.split.SplitComponentId
import com.intellij.ui.split.SplitComponentPlaceholder
import com.jetbrains.codeWithMe.model.BeTerminalWidget
import com.jetbrains.codeWithMe.model.BeTerminalWidgetOutput
import com.jetbrains.ide.model.uiautomation.BeSplitComponentControl
import com.jetbrains.rd.platform.codeWithMe.rpc.SplitComponentApi
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.ui.converters.Converting.client
import com.jetbrains.rdserver.ui.converters.Converting.edt
import com.jetbrains.rdserver.ui.converters.Converting.session
import fleet.rpc.remoteApiDescriptor
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TerminalAndSplitTest {
  @Test
  fun `a terminal reaches the client as its screen, then as its output, and the client's typing goes to its tty`() {
    val console = TerminalExecutionConsole(TestHost.project, null)
    val widget = console.component as JBTerminalWidget
    val typed = CopyOnWriteArrayList<String>()
    // Records what reaches the tty, so input typed on the client can be checked.
    widget.setTtyConnector { typed.add(String(it)) }
    console.print("before", ConsoleViewContentType.NORMAL_OUTPUT)
    // Flushing on the EDT puts "before" on the terminal screen ahead of the conversion.
    edt { console.flushImmediately() }
    val lifetime = LifetimeDefinition()
    // "pending" is printed in the same EDT block just before the conversion, so it is not on the
    // screen yet and is expected to come later as output.
    val model = edt { console.print("pending", ConsoleViewContentType.NORMAL_OUTPUT); widget.toBeModel(TrackOptions(session), lifetime) } as BeTerminalWidget
    // Joins each screen line's entries into text and the lines with newlines, so the check can
    // search for the printed text.
    val screen = model.initialState.value!!.screen.joinToString("\n") { line -> line.entries.joinToString("") { it.text } }
    assertTrue(screen.contains("before"), screen)

    val output = CopyOnWriteArrayList<BeTerminalWidgetOutput>()
    // Subscribes to output on the client before any more text is printed.
    client { model.output.advise(lifetime) { output.add(it) } }
    console.print("held", ConsoleViewContentType.NORMAL_OUTPUT)
    edt {}
    // While initialState is still set, printed text is held back rather than sent.
    assertTrue(output.isEmpty(), "output waits until the client has taken the screen")
    // Clearing initialState tells the host that the client has taken the screen, which releases
    // the held text in print order.
    client { model.initialState.set(null) }
    TestHost.waitFor("the output") { output.takeIf { it.size == 2 } }
    assertEquals(listOf("pending", "held"), output.map { it.text })

    // Text the client fires as input reaches the tty connector unchanged.
    client { model.input.fire("ls\n") }
    assertEquals(listOf("ls\n"), typed)
    lifetime.terminate()
  }

  @Test
  fun `a split component reaches the client by its id, and the client learns when its scope ends`() {
    val id = SplitComponentId("place", "model-1")
    // The placeholder's scope is a child of this Job, so cancelling the Job ends the scope.
    val job = Job()
    val placeholder = SplitComponentPlaceholder(TestHost.project, CoroutineScope(job), id)
    val lifetime = LifetimeDefinition()
    val model = edt { placeholder.toBeModel(TrackOptions(session), lifetime) } as BeSplitComponentControl
    // The model carries the id's place and model uid as given.
    assertEquals("place" to "model-1", model.placeId to model.modelUid)

    val api = RemoteApiProvider.implementation(remoteApiDescriptor<SplitComponentApi>())!!
    // The subscription returns an awaitable result that completes when the component is disposed.
    val disposed = runBlocking { api.subscribeOnDispose(id) }
    // It stays incomplete while the placeholder's scope is active.
    assertFalse(disposed.isCompleted)
    job.cancel()
    // Cancelling the Job is expected to complete the subscription, and the await returns once it
    // does.
    runBlocking { disposed.await() }
    assertTrue(runBlocking { api.subscribeOnDispose(id) }.isCompleted, "a component no longer alive is disposed at once")
    lifetime.terminate()
  }
}

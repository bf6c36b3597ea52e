/*
 * Feeds build events to the host project's BuildViewManager and checks that each of two guests
 * receives them over its thin-client build model while the controller receives none. It also
 * checks that a guest can read a console build's output through the text control id sent with the
 * build's start, and that a navigation a guest fires opens the file for that guest at the given
 * position. Output and Start are minimal events whose ids, times and messages are derived from
 * their constructor argument.
 */
package com.jetbrains.rdserver.build

import com.intellij.build.BuildDescriptor
import com.intellij.build.BuildViewManager
import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.events.OutputBuildEvent
import com.intellij.build.events.StartBuildEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.TextEditor
import com.jetbrains.rd.ide.model.BuildEventModel
import com.jetbrains.rd.ide.model.FileNavigationModel
import com.jetbrains.rd.ide.model.FilePositionModel
import com.jetbrains.rd.ide.model.OutputBuildEventModel
import com.jetbrains.rd.ide.model.StartBuildEventModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.thinClientBuildModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.onEdt
import com.jetbrains.rdserver.TestHost.waitFor
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BuildTest {
  /**
   * An output event whose id, time and message come from the number: `Output(7)` has id "output
   * 7", time 7 and message "compiled 7".
   */
  private class Output(private val id: Int) : OutputBuildEvent {
    override fun getId(): Any = "output $id"
    override fun getParentId(): Any? = null
    override fun getEventTime(): Long = id.toLong()
    override fun getMessage(): String = "compiled $id"
    override fun isStdOut(): Boolean = true
  }

  /**
   * A start event whose build descriptor uses the same id, so later events under that id belong to
   * this build.
   */
  private class Start(private val id: Any) : StartBuildEvent {
    override fun getId(): Any = id
    override fun getParentId(): Any? = null
    override fun getEventTime(): Long = 0
    override fun getMessage(): String = "started"
    override fun getBuildDescriptor(): BuildDescriptor = DefaultBuildDescriptor(id, "Build", "", 0)
  }

  @Test
  fun `each of two guests gets the host's build and reads its console, the controller does not, and a place a guest follows opens in its editor`() {
    val controller = TestHost.liveController()
    val watcher = TestHost.newClient("build-watcher")
    val guest = TestHost.connectGuest(watcher)
    val second = TestHost.connectGuest(TestHost.newClient("second-watcher"))
    // Each connection loads the project, so its solution model is there to subscribe to.
    TestHost.loadProject(controller)
    TestHost.loadProject(guest)
    TestHost.loadProject(second)
    // One lifetime for all three subscriptions; terminating it stops every listener at once.
    val lifetime = LifetimeDefinition()
    val toGuest = CopyOnWriteArrayList<BuildEventModel>()
    val toController = CopyOnWriteArrayList<BuildEventModel>()
    val toSecond = CopyOnWriteArrayList<BuildEventModel>()
    guest.act { TestHost.solution(it).thinClientBuildModel.buildEvent.advise(lifetime) { e -> toGuest += e } }
    second.act { TestHost.solution(it).thinClientBuildModel.buildEvent.advise(lifetime) { e -> toSecond += e } }
    controller.act { TestHost.solution(it).thinClientBuildModel.buildEvent.advise(lifetime) { e -> toController += e } }

    val views = TestHost.project.service<BuildViewManager>()
    // Numbers each resent output, so every poll sends a new event.
    var sent = 0
    // Sends one more output on each poll until both guests have received one, since events sent
    // before a guest's subscription reaches the host are not delivered; returns the first event
    // the first guest got.
    val received = waitFor("the build output on both guests") {
      onEdt { views.onEvent("build", Output(++sent)) }
      toGuest.firstOrNull()?.takeIf { toSecond.isNotEmpty() }
    }
    // The message is the received event itself, so a wrong type is shown in the failure.
    assertTrue(received is OutputBuildEventModel, "$received")
    received as OutputBuildEventModel
    assertTrue(received.isStdOut)
    assertTrue(received.message.startsWith("compiled "))

    // Size before the next output, so the wait below only sees events that arrive after this
    // point.
    val before = toGuest.size
    onEdt { views.onEvent("build", Output(1000)) }
    waitFor("the next output") { toGuest.drop(before).firstOrNull() }
    assertEquals("compiled 1000", toGuest.last().message)

    onEdt {
      // A start and then an output under the id "console build", so the output belongs to a build
      // that has a console.
      views.onEvent("console build", Start("console build"))
      views.onEvent("console build", Output(2000))
    }
    for ((connection, events) in listOf(guest to toGuest, second to toSecond)) {
      val start = waitFor("the build's start") { events.filterIsInstance<StartBuildEventModel>().firstOrNull() }
      waitFor("the build's output") { events.lastOrNull()?.takeIf { it.message == "compiled 2000" } }
      // The start event's console text control id is used to read the editor state from each
      // guest; its text is the one output message, "compiled 2000".
      assertEquals("compiled 2000", connection.act { it.documentsOperationModel }.getEditorState.sync(start.consoleTextControlId!!).text.text)
    }
    // The controller's listener got nothing during all of the above.
    assertEquals(emptyList<BuildEventModel>(), toController)
    lifetime.terminate()
    // The second guest's connection ends here; only the first guest is used for navigation.
    second.terminate()

    val path = Path.of(TestHost.project.basePath!!, "Built.txt")
    Files.writeString(path, "built\nline\n")
    guest.act { TestHost.solution(it).thinClientBuildModel.navigate.fire(FileNavigationModel(FilePositionModel(path.toString(), 1, 2), true)) }
    // `editorOf` looks up the editor opened for the client named "build-watcher", which fired the
    // navigation.
    val editor = waitFor("the place opened for the guest") { TestHost.editorOf(watcher, "Built.txt") as? TextEditor }
    assertEquals(8, onEdt { editor.editor.caretModel.offset })
  }
}

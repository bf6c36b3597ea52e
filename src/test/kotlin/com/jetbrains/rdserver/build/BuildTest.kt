package com.jetbrains.rdserver.build

import com.intellij.build.BuildViewManager
import com.intellij.build.events.OutputBuildEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.TextEditor
import com.jetbrains.rd.ide.model.BuildEventModel
import com.jetbrains.rd.ide.model.FileNavigationModel
import com.jetbrains.rd.ide.model.FilePositionModel
import com.jetbrains.rd.ide.model.OutputBuildEventModel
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
  private class Output(private val id: Int) : OutputBuildEvent {
    override fun getId(): Any = "output $id"
    override fun getParentId(): Any? = null
    override fun getEventTime(): Long = id.toLong()
    override fun getMessage(): String = "compiled $id"
    override fun isStdOut(): Boolean = true
  }

  @Test
  fun `a guest gets the host's build output, the controller does not, and a place the guest follows opens in its editor`() {
    val controller = TestHost.liveController()
    val watcher = TestHost.newClient("build-watcher")
    val guest = TestHost.connectGuest(watcher)
    TestHost.loadProject(controller)
    TestHost.loadProject(guest)
    val lifetime = LifetimeDefinition()
    val toGuest = CopyOnWriteArrayList<BuildEventModel>()
    val toController = CopyOnWriteArrayList<BuildEventModel>()
    guest.act { TestHost.solution(it).thinClientBuildModel.buildEvent.advise(lifetime) { e -> toGuest += e } }
    controller.act { TestHost.solution(it).thinClientBuildModel.buildEvent.advise(lifetime) { e -> toController += e } }

    val views = TestHost.project.service<BuildViewManager>()
    var sent = 0
    val received = waitFor("the build output on the guest") {
      onEdt { views.onEvent("build", Output(++sent)) }
      toGuest.firstOrNull()
    }
    assertTrue(received is OutputBuildEventModel, "$received")
    received as OutputBuildEventModel
    assertTrue(received.isStdOut)
    assertTrue(received.message.startsWith("compiled "))

    val before = toGuest.size
    onEdt { views.onEvent("build", Output(1000)) }
    waitFor("the next output") { toGuest.drop(before).firstOrNull() }
    assertEquals("compiled 1000", toGuest.last().message)
    assertEquals(emptyList<BuildEventModel>(), toController)
    lifetime.terminate()

    val path = Path.of(TestHost.project.basePath!!, "Built.txt")
    Files.writeString(path, "built\nline\n")
    guest.act { TestHost.solution(it).thinClientBuildModel.navigate.fire(FileNavigationModel(FilePositionModel(path.toString(), 1, 2), true)) }
    val editor = waitFor("the place opened for the guest") { TestHost.editorOf(watcher, "Built.txt") as? TextEditor }
    assertEquals(8, onEdt { editor.editor.caretModel.offset })
  }
}

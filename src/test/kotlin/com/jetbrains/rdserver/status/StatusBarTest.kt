/*
 * Checks that a status bar widget added on the host appears in the client's
 * statusBarModel.id2Widgets map, follows the host's updates, passes client clicks back, and
 * disappears when removed. Position is a text widget whose text is read from its mutable shown
 * field and whose click consumer records each click count into a list shared with the test. The
 * steps run in order: add on the event thread, wait for the client model, change the text and call
 * updateWidget, fire a click from the client, then remove the widget.
 */
package com.jetbrains.rdserver.status

import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.impl.status.IdeStatusBarImpl
import com.jetbrains.rd.ide.model.MouseEventModel
import com.jetbrains.rd.ide.model.PredefinedWidgetModel
import com.jetbrains.rd.ide.model.RectangleModel
import com.jetbrains.rd.ide.model.TextWidgetPresentationModel
import com.jetbrains.rd.ide.model.statusBarModel
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.ide.Controller
import java.awt.event.MouseEvent
import java.util.concurrent.CopyOnWriteArrayList
import com.intellij.util.Consumer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * getText returns shown on every call, so assigning shown and then calling updateWidget is what
 * changes the text the client sees.
 */
private class Position(var shown: String, val clicks: MutableList<Int>) : StatusBarWidget, StatusBarWidget.TextPresentation {
  override fun ID() = "test.position"
  override fun getPresentation() = this
  override fun getText() = shown
  override fun getAlignment() = 0f
  override fun getTooltipText() = "Go to line"
  override fun getClickConsumer() = Consumer<MouseEvent> { clicks.add(it.clickCount) }
}

class StatusBarTest {
  @Test
  fun `the host's status bar widgets are mirrored to the client with their updates, and the client's clicks reach them`() {
    val connection = Controller.connection
    TestHost.loadProject(connection)
    // The client-side map is kept and polled later, so it sees additions and removals as they
    // arrive.
    val widgets = connection.act { TestHost.solution(it).statusBarModel.id2Widgets }
    val statusBar = TestHost.onEdt { WindowManager.getInstance().getStatusBar(TestHost.project) } as IdeStatusBarImpl
    // Written by the widget's click consumer and read by the test's waits, so a concurrent list is
    // used.
    val clicks = CopyOnWriteArrayList<Int>()
    val widget = Position("1:1", clicks)
    TestHost.onEdt { statusBar.addWidget(widget) }

    val model = waitFor("the widget on the client") { widgets["test.position"] as PredefinedWidgetModel? }
    val presentation = model.presentation as TextWidgetPresentationModel
    assertEquals("1:1" to "Go to line", presentation.text.value to presentation.tooltipText.value)

    TestHost.onEdt { widget.shown = "7:3"; statusBar.updateWidget("test.position") }
    waitFor("the update on the client") { presentation.text.value.takeIf { it == "7:3" } }

    // The assertion below expects the host's consumer to record a click count of 2 from this
    // client event.
    connection.act { presentation.click.fire(MouseEventModel(MouseEvent.MOUSE_CLICKED, 0, 2, 3, 2, MouseEvent.BUTTON1, RectangleModel(0, 0, 40, 20))) }
    waitFor("the click on the host") { clicks.firstOrNull() }
    assertEquals(listOf(2), clicks)

    TestHost.onEdt { statusBar.removeWidget("test.position") }
    // The key check is negated so the block yields true only once the widget is absent.
    waitFor("the widget gone from the client") { widgets.containsKey("test.position").takeIf { !it } }
  }
}

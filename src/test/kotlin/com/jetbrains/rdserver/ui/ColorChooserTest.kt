/*
 * Checks that ClientColorChooserService, taken from the UiClient guest's app session, opens colour
 * chooser sessions in the client's colorChooserModel and reports the client's events to the host's
 * listeners. openSession polls for the first session of a given picker type. The dialog test plays
 * the client by firing a change and a close, then expects the dialog's answer to be the closing
 * colour and the listener to see both events in order. The popup test does the same without an
 * answer value. The last test lowers the guest's permissions, expects no session and two notices,
 * and restores full access afterwards.
 */
package com.jetbrains.rdserver.ui

import com.intellij.ui.ClientColorChooserService
import com.intellij.ui.ColorPickerListener
import com.intellij.ui.picker.ColorListener
import com.intellij.ui.picker.ColorPickerPopupCloseListener
import com.jetbrains.codeWithMe.model.getUserPermissionModel
import com.jetbrains.codeWithMe.model.newNotificationsModel
import com.jetbrains.rd.ide.model.ColorChooserSession
import com.jetbrains.rd.ide.model.ColorPickerType
import com.jetbrains.rd.ide.model.RdColor
import com.jetbrains.rd.ide.model.getColorChooserModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.permissions.PermissionModel
import java.awt.Color
import java.util.concurrent.CompletableFuture
import javax.swing.JPanel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ColorChooserTest {
  /**
   * A getter, so each use fetches the service from the guest's current app session.
   */
  private val service get() = UiClient.appSession.getService(ClientColorChooserService::class.java)!!

  /**
   * Polls until a session whose params have the requested type is present on the client.
   */
  private fun openSession(type: ColorPickerType): ColorChooserSession =
    waitFor("the client's $type") { UiClient.connection.act { it.getColorChooserModel().colorChooserSessions.firstOrNull { s -> s.params.type == type } } }

  @Test
  fun `the colour dialog is shown on the client and answers with the colour the client closed it with`() {
    val seen = mutableListOf<String>()
    val listener = object : ColorPickerListener {
      override fun colorChanged(color: Color?) { seen += "changed $color" }
      override fun closed(color: Color?) { seen += "closed $color" }
    }
    // showDialog returns the chosen colour, so it runs on another thread while the test plays the
    // client.
    val answer = CompletableFuture.supplyAsync {
      service.showDialog(TestHost.project, JPanel(), "Pick", Color.RED, false, listOf(listener), false)
    }
    val session = openSession(ColorPickerType.DIALOG)
    // RdColor carries the colour's ARGB int, so the preselected red compares equal.
    assertEquals(RdColor(Color.RED.rgb), session.params.preselectedColor)
    UiClient.connection.act { session.colorChanged.fire(RdColor(Color.BLUE.rgb)); session.closed.fire(RdColor(Color.GREEN.rgb)) }
    // The answer is the colour the client closed with, green, not the last changed colour, blue.
    assertEquals(Color.GREEN, answer.get())
    assertEquals(listOf("changed ${Color.BLUE}", "closed ${Color.GREEN}"), seen)
    // A closed session is removed from the client's list.
    assertTrue(UiClient.connection.act { it.getColorChooserModel().colorChooserSessions.isEmpty() })
  }

  @Test
  fun `the colour popup reports the client's colours and its closing to the listeners`() {
    val seen = mutableListOf<String>()
    service.showPopup(TestHost.project, Color.RED, ColorListener { c, _ -> seen += "changed $c" }, null, true, false,
                      ColorPickerPopupCloseListener { seen += "closed" })
    val session = openSession(ColorPickerType.POPUP)
    assertEquals(TestHost.project.getRdProjectId(), session.projectId)
    // Closing with a null colour still reaches the popup's close listener.
    UiClient.connection.act { session.colorChanged.fire(RdColor(Color.BLUE.rgb)); session.closed.fire(null) }
    assertEquals(listOf("changed ${Color.BLUE}", "closed"), seen)
    assertTrue(UiClient.connection.act { it.getColorChooserModel().colorChooserSessions.isEmpty() })
  }

  @Test
  fun `a guest who may not write files gets no colour chooser, but a notice`() {
    val permissions = UiClient.connection.protocol.getUserPermissionModel()
    // create() with no arguments gives the permissions under which the test expects no chooser.
    TestHost.onEdt { PermissionModel.create().writeTo(permissions) }
    try {
      // With those permissions showDialog returns null at once instead of waiting for the client.
      assertNull(service.showDialog(TestHost.project, JPanel(), "Pick", null, false, emptyList(), false))
      service.showPopup(TestHost.project, null, ColorListener { _, _ -> }, null, false, false, null)
      assertTrue(UiClient.connection.act { it.getColorChooserModel().colorChooserSessions.isEmpty() })
      waitFor("the notices") {
        // One notice per call is expected, so the wait ends at a count of 2.
        UiClient.connection.act { it.newNotificationsModel.notifications.values.count { n -> n.title == "Cannot execute Show Color Picker" } }.takeIf { it == 2 }
      }
    }
    finally {
      // Full access is restored because every test here shares the same guest.
      TestHost.onEdt { PermissionModel.FULL_ACCESS.writeTo(permissions) }
    }
  }
}

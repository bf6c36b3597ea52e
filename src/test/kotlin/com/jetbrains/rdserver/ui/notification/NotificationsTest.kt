/*
 * Checks how notifications raised on the host reach connected clients. Notifications in the remote
 * group go to the controller instead of the host's own list, and link clicks and expiry travel
 * both ways. A notification raised while no controller is connected waits on the host until the
 * controller reconnects. A notification sent to a client again comes with its popup suppressed,
 * and notification groups are handed out by client role. Each test reads the client side through a
 * connection's act, finds a notification by title with the notification helper, and uses waitFor
 * wherever the other side answers asynchronously. The last test covers
 * notifyControllerAboutHostClose for a guest and for the controller, including its wait of at
 * least three seconds.
 */
package com.jetbrains.rdserver.ui.notification

import com.intellij.notification.ActionCenter
import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.codeWithMe.model.NewNotificationModel
import com.jetbrains.codeWithMe.model.RdNotificationHyperlink
import com.jetbrains.codeWithMe.model.RdNotificationType
import com.jetbrains.codeWithMe.model.UnattendedHostTerminationReason
import com.jetbrains.codeWithMe.model.codeWithMeConnectionExtModel
import com.jetbrains.codeWithMe.model.newNotificationsModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.ide.Controller
import com.jetbrains.rdserver.ui.UiClient
import com.jetbrains.thinclient.ThinClient
import java.awt.EventQueue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NotificationsTest {
  /**
   * Returns the client's key and model for the first notification with this title, or null while
   * there is none, which keeps waitFor polling. When two notifications share a title, the first
   * entry in the map wins.
   */
  private fun ThinClient.Connection.notification(title: String): Pair<Int, NewNotificationModel>? =
    act { it.newNotificationsModel.notifications.entries.firstOrNull { e -> e.value.title == title }?.toPair() }

  @Test
  fun `a notification on the host goes to the controller alone, with link clicks and expiry both ways`() {
    // The projectSession value is discarded; it is read only so that it is evaluated before the
    // notification is raised.
    val controller = Controller.connection.also { Controller.projectSession }
    val links = mutableListOf<String?>()
    // The listener records each clicked link as its URL and description joined by a space. A link
    // with no parsable URL therefore appears as "null" followed by its description.
    val first = Notification(BackendNotificationsHost.REMOTE_NOTIFICATIONS_GROUP, "routed", "see <a href='https://example.org/doc'>doc</a>", NotificationType.WARNING)
      .setListener { _, e -> links += "${e.url} ${e.description}" }
    // notify runs on the AWT event thread, and invokeAndWait blocks until it has finished.
    EventQueue.invokeAndWait { first.notify(TestHost.project) }

    val (id, model) = waitFor("the notification on the controller") { controller.notification("routed") }
    assertEquals(RdNotificationType.WARNING, model.type)
    assertEquals(TestHost.project.getRdProjectId(), model.projectId)
    // The controller must also hold the group's registration, so it can show the notification
    // under that group.
    assertTrue(controller.act { it.newNotificationsModel.notificationsGroups.containsKey(BackendNotificationsHost.REMOTE_NOTIFICATIONS_GROUP) })
    assertFalse(first in ActionCenter.getNotifications(TestHost.project), "a routed notification is not shown on the host")
    assertEquals(null, UiClient.connection.notification("routed"), "guests get only what is sent to them")

    controller.act { model.messageHyperlinkActivated.fire(RdNotificationHyperlink("https://example.org/doc", "doc")) }
    // A hyperlink whose target is not a URL still reaches the listener, with a null URL, as the
    // expected "null bad" entry shows.
    controller.act { model.messageHyperlinkActivated.fire(RdNotificationHyperlink("not a url", "bad")) }
    assertEquals(listOf("https://example.org/doc doc", "null bad"), links)

    // Expiring on the client side must expire the host's notification and remove the entry from
    // the client's map.
    controller.act { model.isExpired.set(true) }
    assertTrue(first.isExpired)
    assertFalse(controller.act { it.newNotificationsModel.notifications.containsKey(id) })

    val second = Notification(BackendNotificationsHost.REMOTE_NOTIFICATIONS_GROUP, "expired on the host", "", NotificationType.INFORMATION)
    EventQueue.invokeAndWait { second.notify(TestHost.project) }
    val (secondId, secondModel) = waitFor("the second notification") { controller.notification("expired on the host") }
    // Expiry also goes the other way: the client's model must turn expired and its entry must be
    // dropped. takeIf maps false to null, so waitFor keeps polling until both hold.
    second.expire()
    waitFor("the client to see the expiry") { controller.act { secondModel.isExpired.value && !it.newNotificationsModel.notifications.containsKey(secondId) }.takeIf { it } }
  }

  @Test
  fun `a notification shown while no controller is connected stays on the host, and the controller gets it as it comes back`() {
    // Disconnects the controller, then waits until no app session exists for its client id. The
    // elvis turns a present session into null and an absent one into true.
    Controller.connection.terminate()
    waitFor("the controller to leave") { ClientSessionsManager.getAppSession(TestHost.controller.clientId)?.let { null } ?: true }
    val away = Notification(BackendNotificationsHost.REMOTE_NOTIFICATIONS_GROUP, "while away", "", NotificationType.INFORMATION)
    try {
      EventQueue.invokeAndWait { away.notify(TestHost.project) }
      assertTrue(away in ActionCenter.getNotifications(TestHost.project), "kept on the host")
      val controller = Controller.connection.also { Controller.projectSession }
      TestHost.loadProject(controller)
      val (_, model) = waitFor("the notification on the controller") { controller.notification("while away") }
      assertEquals(TestHost.project.getRdProjectId(), model.projectId)
    }
    finally {
      // Expired in finally so the notification does not stay in the host's list for later tests,
      // even when an assertion fails.
      away.expire()
    }
  }

  @Test
  fun `a notification sent to a client again comes without its popup`() {
    val guest = UiClient.connection
    val notification = Notification(BackendNotificationsHost.REMOTE_NOTIFICATIONS_GROUP, "twice", "", NotificationType.ERROR)
    // The same Notification is sent twice, first for the guest's project session and then for its
    // app session. The second send arrives under a new key, found by skipping the first key.
    EventQueue.invokeAndWait { notification.notifyClient(UiClient.projectSession) }
    val (firstId, first) = waitFor("the first send") { guest.notification("twice") }
    EventQueue.invokeAndWait { notification.notifyClient(UiClient.appSession) }
    val second = waitFor("the second send") { guest.act { it.newNotificationsModel.notifications.entries.firstOrNull { e -> e.key != firstId && e.value.title == "twice" }?.value } }
    assertFalse(first.isShowingPopupSuppressed)
    assertTrue(second.isShowingPopupSuppressed)
    // Sent through the app session, the notification carries no project id.
    assertEquals(null, second.projectId)
  }

  @Test
  fun `the controller gets every notification group as it connects, a guest only those of what it is sent`() {
    // Display ids of every group registered on the host. The controller must have all of them,
    // while the guest must lack at least one.
    val groups = NotificationGroupManager.getInstance().registeredNotificationGroups.map { it.displayId }
    assertTrue(Controller.connection.act { it.newNotificationsModel.notificationsGroups.keys.containsAll(groups) })
    assertFalse(UiClient.connection.act { it.newNotificationsModel.notificationsGroups.keys.containsAll(groups) })
  }

  @Test
  fun `the controller is told that the host closes, and the wait for it to leave ends by the timeout, and guests are not told`() {
    // A synchronized list, since the advise callbacks can be invoked from a thread other than the
    // test's.
    val heard = java.util.Collections.synchronizedList(mutableListOf<String>())
    val listening = LifetimeDefinition()
    try {
      // Both the controller and the guest subscribe under one lifetime, and each entry is tagged
      // with who heard it, so a message sent to the wrong client shows in the list.
      for ((connection, name) in listOf(Controller.connection to "controller", UiClient.connection to "guest")) {
        connection.act { it.codeWithMeConnectionExtModel.unattendedHostTerminated.advise(listening) { info -> heard += "$name ${info.reason} ${info.message}" } }
      }
      val started = System.currentTimeMillis()
      // Called with the guest's session, notifyControllerAboutHostClose must send nothing to
      // anyone.
      runBlocking { notifyControllerAboutHostClose(UiClient.appSession, Lifetime.Eternal, UnattendedHostTerminationReason.EXIT, "bye") }
      assertTrue(heard.isEmpty())
      runBlocking { notifyControllerAboutHostClose(Controller.appSession, Lifetime.Eternal, UnattendedHostTerminationReason.EXIT, "bye") }
      assertEquals(listOf("controller ${UnattendedHostTerminationReason.EXIT} bye"), heard)
      // The time is measured from before both calls. The controller's connection stays open, so
      // its wait can end only by the timeout, which this bounds from below at 3000 ms.
      assertTrue(System.currentTimeMillis() - started >= 3_000, "waits for the client to leave")
    }
    finally {
      // Ending the lifetime removes both subscriptions, even when an assertion fails.
      listening.terminate()
    }
  }
}

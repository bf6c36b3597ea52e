package com.jetbrains.rdserver.options

import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.PluginId
import com.jetbrains.codeWithMe.model.BeControlConfigurableComponentContent
import com.jetbrains.codeWithMe.model.ConfigurableComponent
import com.jetbrains.codeWithMe.model.ConfigurableModel
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.RemoteSettingsSessionKey
import com.jetbrains.codeWithMe.model.getRemoteSettingsModel
import com.jetbrains.codeWithMe.model.remoteSearchableOptions
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.rd.framework.RdFault
import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.ide.Controller
import com.jetbrains.rdserver.screenForwarding.ScreenForwardingHostSettings
import com.jetbrains.thinclient.ThinClient
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RemoteSettingsTest {
  private val appKey = RemoteSettingsSessionKey(null)

  private fun session(connection: ThinClient.Connection): RemoteSettingsSession =
    waitFor("the settings session") { connection.act { it.getRemoteSettingsModel().remoteSettingsSessions[appKey] } }

  @Test
  fun `the controller gets the settings tree, and a page it opens applies, resets and tells whether it is modified`() =
    withOpenedPage { session, page, isModified, useXvfb ->
      assertTrue(session.configurables.any { it.id == "screen.forwarding" }, "the pages of the host are sent")
      val settings = ScreenForwardingHostSettings.getInstance()
      assertEquals(false, isModified())

      // The setting changes on the host: the page still shows the old value.
      settings.useXvfb = !useXvfb
      assertEquals(true, isModified())
      Controller.connection.act { page.reset.fire(Unit) }
      assertEquals(false, isModified(), "reset reads the setting into the page")

      // Changed again behind the page, apply writes the page's value back.
      settings.useXvfb = useXvfb
      assertEquals(true, isModified())
      settings.useXvfb = !useXvfb
      Controller.connection.act { page.apply.fire(Unit) }
      waitFor("the page's value applied") { settings.takeIf { it.useXvfb == !useXvfb } }
      assertEquals(false, isModified())
    }

  @Test
  fun `the controller gets a settings tree of its own for the open project`() {
    TestHost.loadProject(Controller.connection)
    val projectKey = RemoteSettingsSessionKey(TestHost.project.getRdProjectId())
    val projectSession = waitFor("the project's settings session") {
      Controller.connection.act { it.getRemoteSettingsModel().remoteSettingsSessions[projectKey] }
    }
    assertTrue(projectSession.configurables.any { it.id == "screen.forwarding" }, "the pages of the host are sent")
    assertNotSame(session(Controller.connection), projectSession)
  }

  /**
   * Opens the screen-forwarding page in the controller's dialog and hands [block] the dialog, the page, a check that
   * asks the page whether it is modified, and the setting's first value; the page is closed and the setting restored.
   */
  private fun withOpenedPage(block: (session: RemoteSettingsSession, page: ConfigurableModel, isModified: () -> Boolean, useXvfb: Boolean) -> Unit) {
    val session = session(Controller.connection)
    val settings = ScreenForwardingHostSettings.getInstance()
    val useXvfb = settings.useXvfb
    val page = ConfigurableModel()
    val modified = LinkedBlockingQueue<Boolean>()
    val listening = LifetimeDefinition()
    try {
      Controller.connection.act {
        session.configurablesModels["screen.forwarding"] = page
        page.isModified.advise(listening) { modified += it }
      }
      fun isModified(): Boolean {
        modified.clear()
        Controller.connection.act { page.checkIsModified.fire(Unit) }
        return modified.poll(20, TimeUnit.SECONDS)!!
      }
      block(session, page, ::isModified, useXvfb)
    }
    finally {
      Controller.connection.act { session.configurablesModels.remove("screen.forwarding") }
      listening.terminate()
      settings.useXvfb = useXvfb
    }
  }

  /** As [withOpenedPage], with the setting flipped on the host once the page shows it; [afterChange] gets the first value. */
  private fun withChangedOpenedPage(afterChange: (session: RemoteSettingsSession, useXvfb: Boolean) -> Unit) =
    withOpenedPage { session, _, isModified, useXvfb ->
      assertEquals(false, isModified(), "the page shows the setting")
      ScreenForwardingHostSettings.getInstance().useXvfb = !useXvfb
      afterChange(session, useXvfb)
    }

  @Test
  fun `the dialog's OK applies the opened pages that are modified`() = withChangedOpenedPage { session, useXvfb ->
    Controller.connection.act { session.apply.fire(Unit) }
    waitFor<ScreenForwardingHostSettings>("the page's value applied") { ScreenForwardingHostSettings.getInstance().takeIf { it.useXvfb == useXvfb } }
  }

  @Test
  fun `the dialog's Cancel drops the opened pages, so a later OK applies nothing`() = withChangedOpenedPage { session, useXvfb ->
    Controller.connection.act {
      session.cancel.fire(Unit)
      session.apply.fire(Unit)
    }
    assertEquals(!useXvfb, ScreenForwardingHostSettings.getInstance().useXvfb, "the cancelled page's value is not written")
  }

  @Test
  fun `a page the host does not know shows the client an error instead`() {
    val session = session(Controller.connection)
    val page = ConfigurableModel()
    val content = ConfigurableComponent()
    try {
      Controller.connection.act {
        session.configurablesModels["no.such.page"] = page
        page.contentComponent.set(content)
      }
      val shown = waitFor("the page's content") { content.content.valueOrNull } as BeControlConfigurableComponentContent
      val text = (shown.control as BeLabel).text.valueOrNull!!.parts.joinToString("") { it.text }
      assertEquals("Cannot find a settings page with id no.such.page", text)
    }
    finally {
      Controller.connection.act { session.configurablesModels.remove("no.such.page") }
    }
  }

  @Test
  fun `a guest gets no settings pages, and its settings search is not answered`() {
    val guest = TestHost.newClient("settings guest")
    val connection = TestHost.connectGuest(guest)
    try {
      val session = session(connection)
      assertEquals(emptyList<Any>(), session.configurables)
      assertEquals(emptyList<Any>(), session.groups)
      val search = connection.act { it.remoteSearchableOptions }.requestOptions
      assertThrows<RdFault> { search.sync(Unit, RpcTimeouts(10_000, 10_000)) }
    }
    finally {
      connection.terminate()
    }
  }

  @Test
  fun `when plugins change, an open settings session is replaced once the client lets it go`() {
    val old = session(Controller.connection)
    val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(DynamicPluginListener.TOPIC)
    publisher.pluginLoaded(IdeaPluginDescriptorImpl(PluginId.getId("some.plugin"), Path.of("some-plugin")))
    waitFor("the session planned to be replaced") { old.plannedToDispose.value.takeIf { it } }
    assertTrue(session(Controller.connection) === old, "the session the client still shows stays")

    Controller.connection.act { old.canBeDisposed.set(true) }
    val new = waitFor("the new session") { session(Controller.connection).takeIf { it !== old } }
    assertNotSame(old, new)
    assertTrue(new.configurables.any { it.id == "screen.forwarding" })
  }

  @Test
  fun `settings search finds a registered page by a word of its name`() {
    val options = Controller.connection.act { it.remoteSearchableOptions }.requestOptions.sync(Unit, RpcTimeouts(10_000, 10_000))
    assertTrue(options.any { it.key == "forwarding" && it.configurableId == "screen.forwarding" }, "$options")
  }
}

/*
 * Tests the screen-forwarding execution targets and their settings page on the test host. prepare
 * looks a target type up by id, builds a request from its default configuration and prepares the
 * environment. screenPorts lists the host's forwarded ports whose labels mark them as
 * screen-forwarding web ports. The xpra tests set the executable path in the common settings,
 * either to a temporary shell script or to a path with no file behind it. They reset the path in
 * finally so later tests don't pick up the script. The settings test toggles the page's one
 * checkbox and restores the host setting afterwards.
 */
package com.jetbrains.rdserver.screenForwarding

import com.intellij.execution.CantRunException
import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.execution.target.TargetEnvironmentType
import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.options.ex.ConfigurableExtensionPointUtil
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.util.Key
import com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortType
import com.jetbrains.rd.platform.codeWithMe.screenForwarding.ScreenForwardingCommonSettings
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.portForwarding.Forwarding
import com.jetbrains.rdserver.portForwarding.Forwarding.onEdt
import com.jetbrains.rdserver.screenForwarding.xpra.XpraScreenForwardingTargetType
import java.awt.Container
import java.nio.file.Files
import java.util.concurrent.ExecutionException
import javax.swing.JCheckBox
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Whatever is installed: a script that behaves as xpra does at its start stands in for it, and a path where nothing is for a missing one. */
class ScreenForwardingTest {
  init {
    TestHost.project // a remote development host: only there are the targets and the settings page offered
  }

  /**
   * A getter, so the extension list is read again and keyed by type id on every use.
   */
  private val types get() =
    ExtensionPointName.create<TargetEnvironmentType<*>>("com.intellij.executionTargetType").extensionList.associateBy { it.id }

  /**
   * Progress text is dropped; each message the preparation stops with is kept in errors.
   */
  private val indicator = object : TargetProgressIndicator {
    val errors = ArrayList<String>()
    override fun addText(text: String, key: Key<*>) {}
    override fun stopWithErrorMessage(text: String) { errors += text }
  }

  /**
   * The cast lets the type's own default configuration be passed back to its
   * createEnvironmentRequest; getValue throws when no type has the id.
   */
  @Suppress("UNCHECKED_CAST")
  private fun prepare(typeId: String) = (types.getValue(typeId) as TargetEnvironmentType<TargetEnvironmentConfiguration>)
    .let { it.createEnvironmentRequest(TestHost.project, it.createDefaultConfig()) }.prepareEnvironment(indicator)

  /**
   * The port list is read on the event dispatch thread, and only ports with a label starting with
   * "screenForwardingWeb##" count.
   */
  private fun screenPorts() = onEdt { GlobalPortForwardingManager.getInstance().getPorts().filter { port -> port.labels.any { it.startsWith("screenForwardingWeb##") } } }

  @Test
  fun `an xpra target starts the server on a free display, forwards its web port and gives runs the display, until the run ends`() {
    Forwarding.controller()
    val xpra = Files.createTempFile("xpra", ".sh")
    // The script prints a ready line and then sleeps 60 seconds, so the process stays alive the
    // way a started server would.
    Files.writeString(xpra, "#!/bin/sh\necho \"xpra is ready\"\nsleep 60\n")
    xpra.toFile().setExecutable(true)
    ScreenForwardingCommonSettings.getInstance().xpraExecutablePath = xpra.toString()
    try {
      val environment = prepare(XpraScreenForwardingTargetType.TYPE_ID) as ScreenForwardingTargetEnvironment
      // The wait ends only when exactly one screen-forwarding port exists.
      val port = waitFor("the forwarded web port") { screenPorts().singleOrNull() }
      assertEquals(PortType.NON_USER_TCP, (port.configuration as PortConfiguration.TcpForwarding).type)
      // The server is found among this JVM's descendant processes by the script path in its
      // command line; single fails if none or several match.
      val server = ProcessHandle.current().descendants().toList().single { xpra.toString() in it.info().commandLine().orElse("") }
      val arguments = server.info().arguments().get().toList()
      assertTrue("--bind-tcp=localhost:${port.targetPortNumber}" in arguments, "$arguments")
      // The display is the argument right after "start" in the server's command line.
      val display = arguments[arguments.indexOf("start") + 1]

      // The shell prints $DISPLAY, so the run's trimmed output must equal the server's display.
      val run = environment.createProcess(TargetedCommandLine(listOf("sh", "-c", "echo \$DISPLAY")), EmptyProgressIndicator())
      assertEquals(display, run.inputStream.reader().readText().trim())
      run.waitFor()
      // Once the run has ended, both the server process and its forwarded port have to go.
      waitFor("the server to stop and its port to go") { (!server.isAlive && screenPorts().isEmpty()).takeIf { it } }
    }
    finally {
      ScreenForwardingCommonSettings.getInstance().xpraExecutablePath = ""
    }
  }

  @Test
  fun `a target whose display server is missing fails to prepare and forwards nothing`() {
    // A fresh temporary directory is empty, so nothing exists at the resolved xpra path.
    ScreenForwardingCommonSettings.getInstance().xpraExecutablePath = Files.createTempDirectory("no-xpra").resolve("xpra").toString()
    try {
      // The preparation failure comes wrapped in an ExecutionException; its cause is checked
      // separately.
      val failure = assertThrows<ExecutionException> { prepare(XpraScreenForwardingTargetType.TYPE_ID) }
      assertTrue(failure.cause is CantRunException, "${failure.cause}")
    }
    finally {
      ScreenForwardingCommonSettings.getInstance().xpraExecutablePath = ""
    }
    // Checked after the path is reset: a failed preparation leaves no screen port behind.
    assertEquals(emptyList<Any>(), screenPorts())
  }

  @Test
  fun `the settings page edits the host's screen forwarding settings`() {
    // The page is looked up among the application-level configurables, since the project is null,
    // by its id.
    val page = ConfigurableExtensionPointUtil.getConfigurables(null, true).single { (it as SearchableConfigurable).id == "screen.forwarding" }
    val panel = onEdt { page.createComponent()!! }
    // The current value is remembered so the checkbox can be flipped away from it and restored at
    // the end.
    val useXvfb = ScreenForwardingHostSettings.getInstance().useXvfb
    // Each level holds the children of the previous level's containers, and the walk stops at the
    // first empty level. Flattening the levels yields every component in the panel, and the panel
    // has to contain exactly one checkbox.
    val checkBox = generateSequence(listOf(panel as java.awt.Component)) { level -> level.flatMap { (it as? Container)?.components?.toList().orEmpty() }.ifEmpty { null } }
      .flatten().filterIsInstance<JCheckBox>().single()
    onEdt {
      // reset loads the stored settings into the form, so it starts unmodified; flipping the box
      // makes it modified, and apply writes the value back.
      page.reset()
      assertFalse(page.isModified)
      checkBox.isSelected = !useXvfb
      assertTrue(page.isModified)
      page.apply()
    }
    assertEquals(!useXvfb, ScreenForwardingHostSettings.getInstance().useXvfb)
    // Puts the host setting back for later tests.
    ScreenForwardingHostSettings.getInstance().useXvfb = useXvfb
  }
}

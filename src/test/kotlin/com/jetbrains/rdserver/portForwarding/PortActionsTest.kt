/*
 * Drives the port-forwarding actions the way the client does. Updates go through
 * AsyncActionsModel.updateAction, and invocations go through RdCallEditorActionRequest on an
 * editor opened for the purpose. Both carry timestamp sets that name a project, a suggestion id or
 * a client-side port id. The first test follows one port from a suggestion found in run output,
 * through forwarding, saving and global forwarding, to browsing and stopping. The second compares
 * the refusals for a malformed and an unknown suggestion id.
 */
package com.jetbrains.rdserver.portForwarding

import com.intellij.execution.process.NopProcessHandler
import com.intellij.execution.process.ProcessOutputType
import com.jetbrains.codeWithMe.model.PortIdTimestampModel
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.AsyncActionsModel
import com.jetbrains.rd.ide.model.CustomDataModel
import com.jetbrains.rd.ide.model.CustomDataTimestampModel
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.ide.model.ProjectTimestampModel
import com.jetbrains.rd.ide.model.RdCallEditorActionRequest
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.GlobalPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingDataKeys
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.portForwarding.Forwarding.controller
import com.jetbrains.rdserver.portForwarding.Forwarding.freePort
import com.jetbrains.rdserver.portForwarding.Forwarding.onEdt
import com.jetbrains.rdserver.portForwarding.Forwarding.stderrDuring
import com.jetbrains.rdserver.portForwarding.persist.PerProjectDirectPortForwardingPersistentComponent
import com.jetbrains.rdserver.portForwarding.persist.PerProjectPortForwardingPersistentService
import com.jetbrains.rdserver.portForwarding.utils.PortForwardingSessionUtils
import com.jetbrains.rdserver.requests.AreaClient
import com.jetbrains.rdserver.requests.execute
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PortActionsTest {
  @Test
  fun `the client's requests forward a suggested port, which is saved, update and open its copy and stop it`() {
    val (connection, session) = controller()
    val manager = PerClientPortForwardingManager.getInstance(session)
    val port = freePort()
    val actions = connection.act { it.getOrCreateExtension(AsyncActionsModel::class) { AsyncActionsModel() } }
    // Resends the whole update until the host answers Success; a Fault gives null through as?, so
    // waitFor tries again.
    fun update(actionId: String, stamps: ActionTimestampSetModel): PresentationModel = waitFor("the host's update of the action") {
      val task = connection.act { actions.updateAction.start(Lifetime.Eternal, AsyncActionUpdateRequest(actionId, "PortForwarding", stamps)) }
      (waitFor("the host's answer") { task.result.valueOrNull } as? RdTaskResult.Success)?.value
    }
    // The editor-action requests need an editor to name, so a document is opened and a text
    // control is made on it.
    val editor = AreaClient.openTextControl(AreaClient.openDocument("Ports.txt", connection, session), connection, session.clientId)
    // execute returns the host's responses; single() requires exactly one, and it must be an
    // RdSuccessResponse.
    fun call(actionId: String, stamps: ActionTimestampSetModel) =
      assertInstanceOf(RdSuccessResponse::class.java, connection.execute(RdCallEditorActionRequest(actionId, editor, stamps, null)).single())

    // the client names a suggestion of its run session by the id the host gave it in the client's model
    val lifetime = LifetimeDefinition()
    // A handler with no process behind it, so the test writes the run's output itself.
    val handler = NopProcessHandler()
    // !! fails the test if the session could not be set up.
    val suggestions = PortForwardingSessionUtils.setupPortForwardingSession(lifetime, session, handler, "Run")!!
    // The printed URL with the free port is the output the suggestion is expected to come from.
    handler.notifyTextAvailable("Serving http://localhost:$port/\n", ProcessOutputType.STDOUT)
    // The client knows the suggestion only by the id the host put into availablePorts.
    val suggestionId = waitFor("the client's suggestion") { connection.act { suggestions.availablePorts[port]?.suggestionId } }
    // The update names the project and, as custom data under the SUGGESTION key, the suggestion id
    // as a JSON string.
    val suggested = ActionTimestampSetModel(listOf(ProjectTimestampModel(TestHost.project.getRdProjectId()),
      CustomDataTimestampModel(listOf(CustomDataModel(PortForwardingDataKeys.SUGGESTION.name, "\"$suggestionId\"")))))
    assertTrue(update("PortForwarding.ForwardPort", suggested).isVisible)
    call("PortForwarding.ForwardPort", suggested)
    assertFalse(update("PortForwarding.ForwardPort", suggested).isVisible, "a forwarded port is not offered again")
    // Forwarding left exactly one client port for that number.
    val clientPort = onEdt { manager.getPorts(port).single() }
    assertTrue(clientPort.configuration is PortConfiguration.PerClientTcpDirectForwarding)
    // Forwarding a suggestion also saved the port for the project.
    assertTrue(port in PerProjectDirectPortForwardingPersistentComponent.getInstance(TestHost.project).state.directPorts)
    // Polled, since the saved port is forwarded for all clients only later.
    val globalPort = waitFor("the saved port forwarded for all clients") { onEdt { GlobalPortForwardingManager.getInstance().getPorts(port).firstOrNull() } }

    // the client names its copy of the port by the id the host gave it in the client's model
    val portId = waitFor("the client's copy of the port") { connection.act { p -> p.portForwardingModel.ports.firstOrNull { it.targetPortNumber == port }?.id } }
    // Later actions name the client's copy of the port, not the port number.
    val stamps = ActionTimestampSetModel(listOf(PortIdTimestampModel(portId)))
    val stop = update("PortForwarding.StopForwarding", stamps)
    assertEquals("Stop Forwarding" to true, stop.text to stop.isVisible)
    // The browse line is read from stderr, so it is captured while the action runs.
    val log = stderrDuring { call("PortForwarding.OpenInBrowser", stamps) }
    assertTrue("Browse: http://127.0.0.1:$port" in log, log)
    call("PortForwarding.StopForwarding", stamps)
    // Stopping removes the client's port from the per-client manager.
    assertEquals(emptyList<ForwardedPort>(), onEdt { manager.getPorts(port) })

    // the saved port, forwarded for all clients, is the host's to stop: no client's copy of it names it
    onEdt { PerProjectPortForwardingPersistentService.getInstance(TestHost.project).deletePersistedPort(globalPort) }
    waitFor("the saved port to be stopped for all clients") { onEdt { GlobalPortForwardingManager.getInstance().getPorts(port).isEmpty() } }
    // Ends the run session set up for the suggestion.
    lifetime.terminate()
  }

  @Test
  fun `a suggestion id that is not a UUID is refused as an unknown one is`() {
    val (connection, _) = controller()
    val actions = connection.act { it.getOrCreateExtension(AsyncActionsModel::class) { AsyncActionsModel() } }
    // Sends the update with only a suggestion stamp and returns the fault's type name; the cast
    // fails the test if the host accepts it.
    fun refusal(id: String): String {
      val stamps = ActionTimestampSetModel(listOf(CustomDataTimestampModel(listOf(CustomDataModel(PortForwardingDataKeys.SUGGESTION.name, "\"$id\"")))))
      val task = connection.act { actions.updateAction.start(Lifetime.Eternal, AsyncActionUpdateRequest("PortForwarding.ForwardPort", "PortForwarding", stamps)) }
      return (waitFor("the host's answer") { task.result.valueOrNull } as RdTaskResult.Fault).reasonTypeFqn
    }
    // A random UUID names no known suggestion, so equal fault types mean a malformed id is refused
    // the same way.
    assertEquals(refusal(UUID.randomUUID().toString()), refusal("not-a-uuid"))
  }
}

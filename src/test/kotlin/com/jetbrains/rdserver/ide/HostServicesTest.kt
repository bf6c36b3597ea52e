/*
 * Checks host services that clients and RPC callers reach. The host info model is read through the
 * controller's connection. The remote API provider's implementations are called directly for the
 * product code and for split component disposal. Two tests watch the controller's solution: a
 * focus request goes through the project utility service once under the local id and once under
 * the controller's id, and a published reopening of recent projects sets which project the
 * controller should focus.
 */
package com.jetbrains.rdserver.ide

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.RecentProjectsManager
import com.intellij.ide.impl.ProjectUtilService
import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.codeWithMe.model.projectViewModel
import com.jetbrains.rd.ide.model.getSolutionModel
import com.jetbrains.rd.ide.model.hostInfoModel
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.intellij.platform.rpc.backend.RemoteApiProvider
import com.intellij.ui.split.SplitComponentId
import com.jetbrains.rd.platform.codeWithMe.rpc.HostIdeInfoApi
import com.jetbrains.rd.platform.codeWithMe.rpc.SplitComponentApi
import com.jetbrains.rdserver.ui.converters.SplitComponentScopesManager
import fleet.rpc.remoteApiDescriptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class HostServicesTest {
  @Test
  fun `the client learns the host's product and system, with no licensing metadata`() {
    // The property is empty until the host publishes, so this polls it.
    val info = waitFor("the host info") { Controller.connection.act { it.hostInfoModel.hostIdeInfo.valueOrNull } }
    assertEquals("SB", info.productCode)
    assertEquals(System.getProperty("os.name"), info.osName)
    assertNull(info.licenseMetadata)
  }

  @Test
  fun `the host's RPC APIs give its product code, and tell when a split component is disposed`() {
    val info = RemoteApiProvider.implementation(remoteApiDescriptor<HostIdeInfoApi>())!!
    assertEquals("SB", runBlocking { info.getHostProductCode() })
    val id = SplitComponentId("test-place", "model-1")
    val scope = CoroutineScope(Job())
    SplitComponentScopesManager.getInstance().registerSplitComponent(scope, id)
    // The returned deferred completes once the registered scope ends.
    val disposed = runBlocking { RemoteApiProvider.implementation(remoteApiDescriptor<SplitComponentApi>())!!.subscribeOnDispose(id) }
    // The scope is registered and still alive, so it is not yet reported as disposed.
    assertFalse(disposed.isCompleted)
    scope.cancel()
    // Cancelling the scope must complete the deferred within ten seconds, or the timeout fails the
    // test.
    runBlocking { withTimeout(10_000) { disposed.await() } }
  }

  @Test
  fun `focusing the project window is asked of the current client, while the host's own id stays local`() {
    val solution = Controller.solution
    val requests = mutableListOf<Boolean>()
    val lifetime = LifetimeDefinition()
    try {
      // The advice runs on the protocol's thread while the test thread reads, so the list is
      // guarded by its own lock.
      Controller.connection.act { solution.projectViewModel.focusProjectWindow.advise(lifetime) { synchronized(requests) { requests += it } } }
      val service = TestHost.project.getService(ProjectUtilService::class.java)
      ClientId.withClientId(ClientId.localId) { service.focusProjectWindow(false) }
      ClientId.withClientId(TestHost.controller.clientId) { service.focusProjectWindow(true) }
      // Only the request made under the controller's id, with true, reaches the client; the call
      // under the local id sends nothing.
      assertEquals(listOf(true), waitFor("the request") { synchronized(requests) { requests.toList().takeIf { it.isNotEmpty() } } })
    }
    finally {
      // Ends the advice so that later focus requests do not land in this list.
      lifetime.terminate()
    }
  }

  @Test
  fun `reopened projects focus the active one on the controller`() {
    // Read to make sure the controller's app session exists before the topic is published.
    Controller.appSession
    ApplicationManager.getApplication().messageBus.syncPublisher(RecentProjectsManager.LAST_PROJECTS_TOPIC).lastProjectsReopened(TestHost.project)
    // The controller's solution model now names the test project's id as the one to focus.
    assertEquals(TestHost.project.rdProjectId, Controller.connection.act { it.getSolutionModel().focusProjectWindow.value })
  }
}

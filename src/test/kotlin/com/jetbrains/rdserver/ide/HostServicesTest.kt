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
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class HostServicesTest {
  @Test
  fun `the client learns the host's product and system, with no licensing metadata`() {
    val info = waitFor("the host info") { Controller.connection.act { it.hostInfoModel.hostIdeInfo.valueOrNull } }
    assertEquals("SB", info.productCode)
    assertEquals(System.getProperty("os.name"), info.osName)
    assertNull(info.licenseMetadata)
  }

  @Test
  fun `focusing the project window is asked of the current client, while the host's own id stays local`() {
    val solution = Controller.solution
    val requests = mutableListOf<Boolean>()
    val lifetime = LifetimeDefinition()
    try {
      Controller.connection.act { solution.projectViewModel.focusProjectWindow.advise(lifetime) { synchronized(requests) { requests += it } } }
      val service = TestHost.project.getService(ProjectUtilService::class.java)
      ClientId.withClientId(ClientId.localId) { service.focusProjectWindow(false) }
      ClientId.withClientId(TestHost.controller.clientId) { service.focusProjectWindow(true) }
      assertEquals(listOf(true), waitFor("the request") { synchronized(requests) { requests.toList().takeIf { it.isNotEmpty() } } })
    }
    finally {
      lifetime.terminate()
    }
  }

  @Test
  fun `reopened projects focus the active one on the controller`() {
    Controller.appSession
    ApplicationManager.getApplication().messageBus.syncPublisher(RecentProjectsManager.LAST_PROJECTS_TOPIC).lastProjectsReopened(TestHost.project)
    assertEquals(TestHost.project.rdProjectId, Controller.connection.act { it.getSolutionModel().focusProjectWindow.value })
  }
}

/*
 * Checks how run configurations are shared with clients and guarded by their access. A test
 * configuration type and configuration are added to the host's run manager, and a message bus
 * listener counts started processes. A read-only guest and the controller both receive the
 * configuration. The guest's run and remove requests leave the count at zero and the settings in
 * place, while the controller's run raises the count to one and is reported to the guest as
 * executing. The guest's own current configuration is then checked per client id, and the
 * controller removes the configuration.
 */
package com.jetbrains.rdserver.execution

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.ExecutionListener
import com.intellij.execution.ExecutionManager
import com.intellij.execution.RunManager
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.impl.RunManagerImpl
import com.intellij.execution.impl.RunnerAndConfigurationSettingsImpl
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.jetbrains.codeWithMe.model.CodeWithMeRunArgs
import com.jetbrains.codeWithMe.model.CodeWithMeRunConfigurationsModel
import com.jetbrains.codeWithMe.model.codeWithMeRunConfigurationsModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.onEdt
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.thinclient.ThinClient
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.Icon
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test

class RunConfigurationsTest {
  /**
   * A minimal configuration type whose single factory backs every Run below.
   */
  private object Type : ConfigurationType {
    val factory = object : ConfigurationFactory(this) {}
    override fun getDisplayName() = "Server"
    override fun getConfigurationTypeDescription() = "Starts a server"
    override fun getIcon(): Icon? = null
    override fun getId() = "TestServer"
    override fun getConfigurationFactories() = arrayOf(factory)
  }

  /**
   * A configuration with only a project, a factory and a name, enough for the run manager to list
   * and run it.
   */
  private class Run(private val name: String) : RunConfiguration {
    override fun getProject() = TestHost.project
    override fun getFactory() = Type.factory
    override fun getName() = name
  }

  /**
   * Reads the run configurations model from the client's solution inside the connection's act.
   */
  private fun ThinClient.Connection.model(): CodeWithMeRunConfigurationsModel = act { TestHost.solution(it).codeWithMeRunConfigurationsModel }

  @Test
  fun `configurations reach each client, which runs or removes one only with the access for it, and selects its own`() {
    val guest = TestHost.newClient("runner")
    val guestConnection = TestHost.connectGuest(guest)
    val controllerConnection = TestHost.liveController()
    TestHost.loadProject(guestConnection)
    TestHost.loadProject(controllerConnection)
    val runManager = RunManager.getInstance(TestHost.project)
    val settings = RunnerAndConfigurationSettingsImpl(RunManagerImpl.getInstanceImpl(TestHost.project), Run("Serve"))
    // The unique id is the key under which each client's model lists the configuration.
    val id = settings.uniqueID
    // Incremented by the execution listener; its value tells whether a run request was carried
    // out.
    val starts = AtomicInteger()
    TestHost.project.messageBus.connect().subscribe(ExecutionManager.EXECUTION_TOPIC, object : ExecutionListener {
      override fun processStarted(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) { starts.incrementAndGet() }
    })
    onEdt { runManager.addConfiguration(settings) }
    val guestModel = guestConnection.model()
    val controllerModel = controllerConnection.model()
    // Waits until the controller's model and then the guest's both hold the configuration,
    // returning the guest's entry once both do.
    waitFor("the configuration on both clients") { onEdt { controllerModel.runConfigurations[id] ?: null }?.let { guestModel.runConfigurations[id] } }
    val run = CodeWithMeRunArgs(DefaultRunExecutor.EXECUTOR_ID)

    // The guest asks both to run and to remove; the assertions that follow show that neither took
    // effect.
    guestConnection.act { guestModel.runConfigurations[id]!!.execute.start(Lifetime.Eternal, run); guestModel.runConfigurations[id]!!.remove.fire(Unit) }
    assertEquals(0, starts.get(), "a read-only guest may not run")
    assertNotNull(runManager.findSettings(settings.configuration), "nor remove")

    controllerConnection.act { controllerModel.runConfigurations[id]!!.execute.start(Lifetime.Eternal, run) }
    assertEquals(1, starts.get())
    // The guest sees one running instance of the configuration.
    assertEquals(1, waitFor("the run on the guest's side") { onEdt { guestModel.executingConfigurations[id] } })

    guestConnection.act { guestModel.clientCurrentConfiguration.set(id) }
    // Under the guest's id the run manager's selection is the configuration the guest chose.
    assertEquals(id, ClientId.withExplicitClientId(guest.clientId) { runManager.selectedConfiguration?.uniqueID })
    // The selection is held per client, so the guest's choice leaves the local id's selection as
    // it was.
    assertNotEquals(id, ClientId.withExplicitClientId(ClientId.localId) { runManager.selectedConfiguration?.uniqueID })

    controllerConnection.act { controllerModel.runConfigurations[id]!!.remove.fire(Unit) }
    waitFor("the removal on the guest") { onEdt { guestModel.runConfigurations[id] }?.let { null } ?: true }
  }
}

package com.jetbrains.rdserver

import com.intellij.codeWithMe.ClientId
import com.intellij.idea.Main
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TestDialogManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.getSolutionModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rdserver.startup.RdServerStarter
import com.jetbrains.thinclient.ThinClient
import java.nio.file.Files

/**
 * One host per test JVM, started as the stand-in host starts it, with one project open. Its first
 * client, [controller], is the controller.
 */
object TestHost {
  val project: Project by lazy {
    // Set before Main.start, so startup already sees the unit-test flag.
    System.setProperty("idea.is.unit.test", "true")
    val dir = Files.createTempDirectory("rdserver-test-project")
    // Every test reads this file's text as "hello\n".
    Files.writeString(dir.resolve("Main.txt"), "hello\n")
    Main.start(dir)
  }

  /**
   * Touching project first makes sure the host has started before the starter is asked for.
   */
  val starter: RdServerStarter get() = project.let { RdServerStarter.getInstance() }

  val controller: ThinClient by lazy { newClient("owner") }

  private var controllerCurrent: ThinClient.Connection? = null

  /** The controller's connection; connected again when a test ended the controller's session. */
  val controllerConnection: ThinClient.Connection
    /**
     * Synchronized, so concurrent callers do not both reconnect; once the controller's app session
     * is gone, it connects anew.
     */
    @Synchronized get() = controllerCurrent?.takeIf { ClientSessionsManager.getAppSession(controller.clientId) != null }
                          ?: connect(controller).also { controllerCurrent = it }

  fun newClient(userName: String): ThinClient = ThinClient(userName, starter.sessionId)

  /** Connects the client; returns once its session in the project is set up on the host. */
  fun connect(client: ThinClient): ThinClient.Connection {
    // The controller connects first, so it takes the controller role and every later client is a
    // guest.
    if (client !== controller) controllerConnection
    return client.connect(starter.address.first, starter.address.second).also {
      // Returns only once the project session exists, so callers can look it up right away.
      waitFor<Any>("the project session of ${client.userName}") { ClientSessionsManager.getProjectSession(project, client.clientId) }
    }
  }

  /** Connects a guest, with the host's user confirming it. */
  fun connectGuest(client: ThinClient): ThinClient.Connection {
    controllerConnection
    // Every dialog is answered with 0 while the guest connects. The previous handler is restored
    // in finally, even if connect throws.
    val old = TestDialogManager.setTestDialog { 0 }
    try {
      return connect(client)
    }
    finally {
      TestDialogManager.setTestDialog(old)
    }
  }

  private var controllerAgain: ThinClient.Connection? = null

  /** The controller's live connection, connected again when an earlier test ended it. */
  fun liveController(): ThinClient.Connection {
    controllerConnection
    // When the session has ended, a fresh connection is kept here and returned ahead of
    // controllerConnection.
    if (ClientSessionsManager.getAppSession(controller.clientId) == null) controllerAgain = connect(controller)
    return controllerAgain ?: controllerConnection
  }

  /** Runs [action] on the host's EDT and hands back its result or throws what it threw. */
  fun <T> onEdt(action: () -> T): T {
    var result: Result<T>? = null
    // invokeAndWait blocks until the action ends; runCatching carries its exception back, so it is
    // rethrown on the caller's thread.
    ApplicationManager.getApplication().invokeAndWait { result = runCatching(action) }
    return result!!.getOrThrow()
  }

  /** The client's session in the test project, once the host has made it (the client's protocol is there by then). */
  fun projectSession(client: ThinClient): ClientProjectSession =
    waitFor("the project session") { ClientSessionsManager.getProjectSession(project, client.clientId) }

  /** The client's model of the test project's solution. */
  fun solution(protocol: IProtocol): Solution = protocol.getSolutionModel().solutions.values.single { it.projectId == project.getRdProjectId() }

  /** Tells the host the client is ready for the project's models, and waits until the host has set the project up for it. */
  fun loadProject(connection: ThinClient.Connection) {
    // Setting readyForExtsRegistration is what starts the host's loading for this client.
    val solution = connection.act { solution(it).also { s -> s.solutionLifecycle.readyForExtsRegistration.set(true) } }
    waitFor("the project loaded on the client") { solution.isLoaded.valueOrNull?.takeIf { it } }
  }

  /** The client's editor of the project's file [name], as the host keeps the client's editors; null while the client has none. */
  fun editorOf(client: ThinClient, name: String): FileEditor? = ClientId.withClientId(client.clientId) {
    // Under the client's id, FileEditorManager answers with that client's editors, not the host's.
    LocalFileSystem.getInstance().findFileByPath("${project.basePath}/$name")?.let { FileEditorManager.getInstance(project).getSelectedEditor(it) }
  }

  /** Polls until [probe] gives a value, for what the host does on its own threads. */
  fun <T : Any> waitFor(what: String, timeoutMillis: Long = 20_000, probe: () -> T?): T {
    // With the defaults, the probe runs roughly every 20 ms for 20 s, about 1000 tries.
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < deadline) {
      probe()?.let { return it }
      Thread.sleep(20)
    }
    // An AssertionError makes a timeout a test failure, naming what never came.
    throw AssertionError("Timed out waiting for $what")
  }
}

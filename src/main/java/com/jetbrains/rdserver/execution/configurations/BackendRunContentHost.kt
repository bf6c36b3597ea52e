package com.jetbrains.rdserver.execution.configurations

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.ConsoleInfo
import com.jetbrains.codeWithMe.model.ExecutionConsoleKind
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.ui.converters.ConsoleViewImplConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The consoles of a project's run content as the clients know them: each console gets an id of its own,
 * which the client's port-forwarding panels and console views refer to.
 */
@Service(Service.Level.PROJECT)
class BackendRunContentHost {
  private val nextId = AtomicInteger()
  /**
   * Weak keys: an entry goes once its console is no longer reachable.
   */
  private val consoleIds = Collections.synchronizedMap(WeakHashMap<ExecutionConsole, Int>())

  /**
   * Ids start at 1 and are never reused; a console keeps its id while it stays in the map.
   */
  fun getConsoleId(console: ExecutionConsole): Int = consoleIds.getOrPut(console) { nextId.incrementAndGet() }

  companion object {
    /**
     * Checked first, so no service is requested from a disposed project.
     */
    fun tryGetInstance(project: Project): BackendRunContentHost? =
      if (project.isDisposed) null else project.getService(BackendRunContentHost::class.java)

    /** Whether the test console of this run identifies its tests by id; consoles no support knows are not. */
    fun isIdBased(project: Project, configuration: RunProfile?, executor: Executor, console: ExecutionConsole?): Boolean =
      BackendTestConsoleSupport.EP_NAME.extensionList.firstNotNullOfOrNull { it.isIdBased(project, configuration, executor, console) } ?: false

    /** The test framework of this run's console, or "" when no support knows one. */
    fun tryGetTestFramework(project: Project, configuration: RunProfile?, executor: Executor, console: ExecutionConsole?): String =
      BackendTestConsoleSupport.EP_NAME.extensionList.firstNotNullOfOrNull { it.getTestFramework(project, configuration, executor, console) } ?: ""

    /** The console as a control of the host for the client, with the console's id. */
    fun createConsoleInfo(lifetime: Lifetime, session: ClientProjectSession, console: ExecutionConsole): ConsoleInfo {
      // Null when the project is disposed; the control is still built and sent.
      val consoleId = tryGetInstance(session.project)?.getConsoleId(console)
      // The control is tracked for [lifetime].
      val control = console.component.toBeModel(TrackOptions(session = session.appSession), lifetime)
      return ConsoleInfo(ExecutionConsoleKind.BeControlledConsole, consoleId, control)
    }

    /**
     * Binds the session's copy of the editor of the console (or of the console a test console support finds in it),
     * as [ConsoleViewImplConverter] does, so that each client shows the console's text; null when there is no such editor.
     */
    fun bindConsoleEditor(lifetime: Lifetime, session: ClientProjectSession, console: ExecutionConsole): TextControlId? {
      // Returns before any editor copy is made when the binding is already over.
      if (lifetime.isNotAlive) return null
      val consoleView = console as? ConsoleViewImpl
                        ?: BackendTestConsoleSupport.EP_NAME.extensionList.firstNotNullOfOrNull { it.getConsoleViewForEditor(session, console) }
      val editor = consoleView?.editor ?: return null
      // A copy of the console's editor for this session is bound, and it ends with [lifetime].
      return BackendEditorHost.getInstance(session.appSession).bindEditor(ConsoleViewImplConverter().copyConsoleEditor(editor as EditorEx, session.appSession, lifetime))
    }
  }
}

package com.jetbrains.rdserver.build

import com.intellij.build.AbstractViewManager
import com.intellij.build.BuildProgressListener
import com.intellij.build.BuildViewManager
import com.intellij.build.SyncViewManager
import com.intellij.build.events.BuildEvent
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.ide.model.BuildEventModel
import com.jetbrains.rd.ide.model.thinClientBuildModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IAsyncSignal
import com.jetbrains.rdserver.core.getProtocolModel
import java.io.File

/**
 * Forwards a session's build and sync tool-window events to the thin-client build model, and opens
 * files that the client asks to navigate to. Construction only schedules bindWithModel on the UI
 * thread under the service lifetime. syncToModel registers one progress listener per view manager.
 * Each event it receives becomes a BuildEventRunnable on the UI thread, which fires the matching
 * signal. The listeners and the navigate subscription all end with the service lifetime.
 */
class BuildHost(private val session: ClientProjectSession) : LifetimedService() {
  init {
    serviceLifetime.launchOnUi {
      bindWithModel()
    }
  }

  private fun bindWithModel() {
    // Controller sessions return here, so they get no listeners and no navigation handler.
    if (session.isController) {
      return
    }

    val buildModel = session.getProtocolModel().thinClientBuildModel
    syncToModel<BuildViewManager>(session, serviceLifetime, buildModel.buildEvent)
    syncToModel<SyncViewManager>(session, serviceLifetime, buildModel.syncEvent)
    buildModel.navigate.advise(serviceLifetime) { fileNavigation ->
      val file = VfsUtil.findFileByIoFile(File(fileNavigation.position.filePath), true)
                 ?: return@advise
      val openFileDescriptor = OpenFileDescriptor(session.project, file, fileNavigation.position.line, fileNavigation.position.column)
      openFileDescriptor.navigate(fileNavigation.requestFocus)
    }
  }

  /**
   * Reified T lets service<T>() pick the build or sync manager at each call site from the type
   * argument alone.
   */
  private inline fun <reified T : AbstractViewManager> syncToModel(session: ClientProjectSession, lifetime: Lifetime, signal: IAsyncSignal<BuildEventModel>) {
    val viewService = session.project.service<T>()
    val toolWindowListener = object : BuildProgressListener {
      override fun onEvent(buildId: Any, event: BuildEvent) {
        UIUtil.invokeLaterIfNeeded(BuildEventRunnable(event, viewService, buildId, session, signal, lifetime))
      }
    }
    // The nested disposable removes the listener when the lifetime terminates.
    viewService.addListener(toolWindowListener, lifetime.createNestedDisposable())
  }
}

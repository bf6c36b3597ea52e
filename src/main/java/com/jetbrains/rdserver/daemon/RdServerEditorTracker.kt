/*
 * Tracks which editors count as active for the project in a Code With Me style backend, combining
 * local editors with remote-client editors whose components are showing. Editors created under a
 * non-local client are kept per client and never passed to the base tracker. Frontend visibility
 * changes, composite visibility changes, creation and release all funnel into update(). update()
 * rebuilds the list and publishes to EditorTrackerListener only when the list actually changed.
 * Recalculation asserts the EDT, so every trigger must arrive on it.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.codeInsight.daemon.impl.EditorTrackerImpl
import com.intellij.codeInsight.daemon.impl.EditorTrackerListener
import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ClientId.Companion.isLocal
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.project.Project
import com.intellij.ui.ComponentUtil
import com.intellij.util.getApplication
import com.intellij.util.containers.MultiMap
import com.intellij.util.ui.EDT
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.editors.BackendEditorCompositeListener
import com.jetbrains.rdserver.editors.BackendEditorHostListener
import com.jetbrains.rdserver.editors.clientId

private val TRACKER_LOG = logger<RdServerEditorTracker>()

class RdServerEditorTracker(project: Project) : EditorTrackerImpl(project) {
  // Last published active list; update() reads its local entries back, so local editors survive
  // only while already present here.
  private var currentEditors: List<Editor> = emptyList()

  //editors created under remote clients, grouped by client
  private val remoteTracedEditors = MultiMap.createLinkedSet<ClientId, Editor>()

  init {
    // Both connections use this tracker as parent disposable, so subscriptions end when it is
    // disposed.
    getApplication().messageBus.connect(this).subscribe(BackendEditorHostListener.TOPIC, object : BackendEditorHostListener {
      override fun editorBound(lifetime: Lifetime,
                               appSession: ClientAppSession,
                               projectSession: ClientProjectSession?,
                               textControlId: TextControlId,
                               editorModel: TextControlModel,
                               editor: Editor) {
        // Bound to the editor's lifetime, so the handler stops once the frontend editor is
        // unbound.
        editorModel.visibleChangedFromFrontend.advise(lifetime){
          update()
        }
      }
    })
    project.messageBus.connect(this).subscribe(BackendEditorCompositeListener.TOPIC, object : BackendEditorCompositeListener {
      override fun editorCompositeVisibilityChanged(editorComposite: EditorComposite) {
        update()
      }
    })
  }

  override fun createEditorImpl(editor: Editor, project: Project) {
    if (ClientId.isCurrentlyUnderLocalId) {
      if (TRACKER_LOG.isDebugEnabled) TRACKER_LOG.debug("Add local editor. $editor")
      super.createEditorImpl(editor, project)
    }
    else {
      if (TRACKER_LOG.isDebugEnabled) TRACKER_LOG.debug("Add remote editor. $editor")
      // Remote editors are filed under the creating client and bypass the base tracker entirely.
      remoteTracedEditors.putValue(ClientId.current, editor)
      update()
    }
  }

  override fun editorReleasedImpl(editor: Editor, project: Project) {
    if (TRACKER_LOG.isDebugEnabled) TRACKER_LOG.debug("Release editor. $editor")
    super.editorReleasedImpl(editor, project)
    // Keys are copied first so entries can be removed without iterating the live key set.
    remoteTracedEditors.keySet().toList().forEach { clientId ->
      remoteTracedEditors.remove(clientId, editor)
    }
    update()
  }

  override fun getActiveEditors(): List<Editor> {
    // Callers get a fresh copy rather than the stored reference.
    return currentEditors.toList()
  }

  private fun update() {
    // Remote and disposed editors are dropped here; collectActiveRemoteEditors adds back the
    // showing remote ones.
    val localEditors = currentEditors.filter { !it.isDisposed && clientId(it).isLocal }
    updateLocalActiveEditors(localEditors)
  }

  protected open fun updateLocalActiveEditors(editors: List<Editor>) {
    EDT.assertIsEdt()
    // Local editors come first, then remote ones in client and insertion order; e.g. local [A]
    // plus showing remote [B] gives [A, B].
    val allEditors = editors + collectActiveRemoteEditors()
    if (TRACKER_LOG.isDebugEnabled) TRACKER_LOG.debug("All active Editors. [${allEditors.joinToString(" ,") { it.toString() }}]")
    // List equality is order-sensitive, so [A, B] versus [B, A] still publishes; an identical list
    // sends no event.
    if (allEditors != currentEditors) {
      currentEditors = allEditors
      project.messageBus.syncPublisher(EditorTrackerListener.TOPIC).activeEditorsChanged(currentEditors)
    }
  }

  private fun collectActiveRemoteEditors(): List<Editor> {
    val remoteEditors = mutableListOf<Editor>()
    for ((_, editors) in remoteTracedEditors.entrySet()) {
      if(!isActive()){
        continue
      }
      val activeRemoteEditors = editors.filter { isActive(it) }
      remoteEditors.addAll(activeRemoteEditors)
    }
    return remoteEditors
  }

  private fun isActive(editor: Editor): Boolean {
    // Active means the content component is actually showing on screen.
    return ComponentUtil.isShowing(editor.contentComponent, true)
  }

  private fun isActive(): Boolean {
    return true
  }
}

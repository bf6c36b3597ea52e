package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.impl.EditorCompositeListener
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.update.DebouncedUpdates
import com.intellij.util.ui.update.UpdateQueue
import com.intellij.xml.breadcrumbs.BreadcrumbsXmlWrapper
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.ide.model.FileEditorModel
import com.jetbrains.rd.ide.model.RdFileEditorId
import com.jetbrains.rd.ide.model.TopBottomComponentUpdate
import com.jetbrains.rd.ide.model.TopBottomComponentUpdateType
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.lux.util.isDirectTransferAvailable
import com.jetbrains.rdserver.lux.util.isUnderDirectTransfer
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.converters.toDirectTransferModel
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.util.UUID
import javax.swing.JComponent
import javax.swing.JPanel
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers

/**
 * Handles sending updates about top and bottom components in the editor.
 */
class BackendFileEditorSynchronizer(
  val session: ClientProjectSession,
  val fileEditor: FileEditor,
  val fileEditorId: RdFileEditorId,
  private val fileEditorModel: FileEditorModel,
  private val lifetime: Lifetime
) : EditorCompositeListener {

  /**
   * Insertion order is kept so update() re-sends components in the order they were added. Each key
   * maps to the id the frontend knows and the lifetime of its model.
   */
  private val topMapping = linkedMapOf<JComponent, ComponentInfo>()
  private val bottomMapping = linkedMapOf<JComponent, ComponentInfo>()
  /**
   * Updates queued within 10 ms are batched on the EDT and published as one array, in queue order.
   */
  private val updatesQueue: UpdateQueue<TopBottomComponentUpdate> = DebouncedUpdates
    .forScope<TopBottomComponentUpdate>(lifetime.coroutineScope, "BackendFileEditorSynchronizer-updates", 10.toDuration(DurationUnit.MILLISECONDS))
    .withContext(Dispatchers.EDT)
    .runBatched { fileEditorModel.topBottomComponentsUpdates.set(it.toTypedArray()) }

  init {
    fileEditorModel.name.set(fileEditor.name)
    // Keys are copied first because removeComponent deletes entries from these maps while
    // iterating.
    lifetime.onTerminationIfAlive {
      topMapping.keys.toList().forEach { removeComponent(it, true) }
      bottomMapping.keys.toList().forEach { removeComponent(it, false) }
    }
  }


  override fun displayNameChanged(editor: FileEditor, name: String) {
    // The listener sees events from every editor in the composite, so only this editor's events
    // are handled.
    if (editor != fileEditor) return
    fileEditorModel.name.set(name)
  }

  override fun topComponentAdded(editor: FileEditor, index: Int, component: JComponent, container: JComponent) {
    if (editor != fileEditor) return
    componentAdded(component, container, true)
  }

  override fun topComponentRemoved(editor: FileEditor, component: JComponent, container: JComponent) {
    if (editor != fileEditor) return
    componentRemoved(component, container, true)
  }

  override fun bottomComponentAdded(editor: FileEditor, index: Int, component: JComponent, container: JComponent) {
    if (editor != fileEditor) return
    componentAdded(component, container, false)
  }

  override fun bottomComponentRemoved(editor: FileEditor, component: JComponent, container: JComponent) {
    if (editor != fileEditor) return
    componentRemoved(component, container, false)
  }

  private fun componentAdded(component: JComponent, container: JComponent, isTop: Boolean) {
    val isReadOnly = !ClientPermissionManager.getInstance(session).hasFileWriteAccess()
    val trackOptions = TrackOptions(
      productUiSession = session.appSession,
      enabled = !isReadOnly,
    )

    // The whole container is sent only when the registry flag is on and direct transfer is
    // available. Otherwise each component gets its own model.
    if (Registry.`is`("remoteDev.editor.toolbar.lux.container") && isDirectTransferAvailable(session.appSession))
      addOrUpdateContainer(component, container, trackOptions, isTop)
    else
      addComponent(component, isReadOnly, trackOptions, isTop)
  }

  private fun componentRemoved(component: JComponent, container: JComponent, isTop: Boolean) {
    // Actually, this container is modified, not removed from top/bottom components
    if (container.isUnderDirectTransfer())
      // A sent container stays in place on the frontend, so only its new size is pushed.
      updateLuxContainer(container)
    else
      removeComponent(component, isTop)
  }

  private fun addComponent(component: JComponent, isReadOnly: Boolean, trackOptions: TrackOptions, isTop: Boolean) {
    // This breadcrumb is never snapshotted and this would be nicer to have it that way
    // I.e. it should not be visible on frontend
    if (component is BreadcrumbsXmlWrapper) {
      return
    }

    // Foster the parent so the events are not sent to frontend
    UIUtil.setFosterParent(component, fileEditor.component)

    // This lifetime is terminated when the component is removed, which disposes its model.
    val componentLifetime = lifetime.createNested()
    // A direct transfer model is preferred. The plain BeControl model is the fallback when none is
    // produced.
    val beControl = component.toDirectTransferModel(trackOptions, componentLifetime)
                    ?: component.toBeModel(trackOptions, componentLifetime)

    // If editor is opened in readonly mode send all controls as disabled
    if (isReadOnly) {
      beControl.descendants().forEach {
        // Don't disable labels
        if (it !is BeAbstractText) {
          it.enabled.set(false)
          it.tooltip.set(SplitBackendBundle.message("permission.editor.panel.actions.disabled"))
        }
      }
    }

    sendComponentAddedUpdate(component, beControl, componentLifetime, isTop)
  }

  private fun addOrUpdateContainer(component: JComponent, container: JComponent, trackOptions: TrackOptions, isTop: Boolean) {
    // Drop the breadcrumbs wrapper from the container
    if (component is BreadcrumbsXmlWrapper) {
      // The wrapper's parent is removed, not the wrapper itself.
      container.remove(component.parent)
    }

    // Container is already luxified, just re-send the size
    if (container.isUnderDirectTransfer()) {
      updateLuxContainer(container)
      return
    }

    // This lifetime is tracked under the container key and ends on removal.
    val containerLifetime = lifetime.createNested()
    // Create a fake parent
    // Makes transferring the whole editor container to frontend easier and straightforward
    val fakeParent = JPanel(BorderLayout()).apply {
      add(container, BorderLayout.CENTER)
    }
    // Foster the parent so the events are not sent to frontend
    UIUtil.setFosterParent(fakeParent, fileEditor.component)

    // No fallback model exists here, so a failed transfer throws.
    val beControl = fakeParent.toDirectTransferModel(trackOptions, containerLifetime)
                    ?: error("Cannot luxify editor toolbar container")

    sendComponentAddedUpdate(container, beControl, containerLifetime, isTop)
  }

  private fun sendComponentAddedUpdate(component: JComponent, beControl: BeControl, lifetime: LifetimeDefinition, isTop: Boolean) {
    // A fresh id is made on every add. The frontend matches the later REMOVE by this id.
    val componentId = UUID.randomUUID().toString()
    val update = TopBottomComponentUpdate(TopBottomComponentUpdateType.ADD, componentId, beControl, isTop)
    scheduleUpdate(update)
    (if (isTop) topMapping else bottomMapping)[component] = ComponentInfo(componentId, lifetime)
  }

  private fun updateLuxContainer(container: JComponent) {
    // Force container's parent to re-send new size
    // This is tied to actual lux implementation, but unfortunately, a container re-size does not happen automatically
    container.parent?.preferredSize = container.preferredSize
  }

  private fun removeComponent(component: JComponent, isTop: Boolean) {
    // This breadcrumb is never snapshotted and this would be nicer to have it that way
    // I.e. it should not be visible on frontend
    if (component is BreadcrumbsXmlWrapper) {
      return
    }

    // Detach a component if it was not detached already
    component.parent?.remove(component)
    sendComponentRemovedUpdate(component, isTop)
  }

  private fun sendComponentRemovedUpdate(component: JComponent, isTop: Boolean) {
    // An untracked component sends nothing: skipped breadcrumbs, one never added, or one already
    // removed. This makes repeated removal harmless.
    val componentInfo = (if (isTop) topMapping else bottomMapping).remove(component) ?: return
    val update = TopBottomComponentUpdate(
      type = TopBottomComponentUpdateType.REMOVE,
      componentId = componentInfo.id,
      beControl = null,
      isTop
    )
    scheduleUpdate(update)
    // The REMOVE is queued before the model's lifetime ends.
    componentInfo.lifetime.terminate()
  }

  private fun scheduleUpdate(update: TopBottomComponentUpdate) {
    updatesQueue.queue(update)
  }

  /**
   * Every tracked component is removed and then added again, so it gets a new id and permissions
   * are checked again. Keys are copied because removal changes the maps. Each component is passed
   * as its own container.
   */
  internal fun update() {
    topMapping.keys.toList().let { components ->
      components.forEach { componentRemoved(it, it, true) }
      components.forEach { componentAdded(it, it, true) }
    }
    bottomMapping.keys.toList().let { components ->
      components.forEach { componentRemoved(it, it, false) }
      components.forEach { componentAdded(it, it, false) }
    }
  }

  /**
   * id is the frontend-facing component id. lifetime owns the component's model.
   */
  private data class ComponentInfo(val id: String, val lifetime: LifetimeDefinition)
}

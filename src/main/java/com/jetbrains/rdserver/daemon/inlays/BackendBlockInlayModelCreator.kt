/*
 * Sends block inlays whose renderer is a Swing component into the protocol markup model. accept
 * admits inlays whose renderer is a JComponent or a ComponentInlayRenderer. createModel always
 * builds the highlighter model. If no component is yet registered under the inlay id, it picks one
 * to transfer: first from the BackendBlockInlayTransferManager extensions, otherwise a
 * direct-transfer component. That component is added to the extension found under KEY for the
 * inlay's lifetime. If no component can be obtained, createModel returns null and the inlay gets
 * no model.
 */
package com.jetbrains.rdserver.daemon.inlays

import com.intellij.openapi.editor.ComponentInlayRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.editor.impl.EditorEmbeddedComponentManager.FullEditorWidthRenderer
import com.intellij.openapi.util.Key
import com.intellij.ui.RemoteTransferUIManager
import com.intellij.ui.components.panels.Wrapper
import com.jetbrains.rd.ide.editor.markup.getExtension
import com.jetbrains.rd.ide.model.BlockInlayComponentsModel
import com.jetbrains.rd.ide.model.BlockInlayHighlighterModel
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.daemon.BackendHighlighterRegistrationsHost
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendRangeMarkerModelCreator
import com.jetbrains.rdserver.lux.util.createDirectTransferComponent
import com.jetbrains.rdserver.lux.util.isDirectTransferAvailable

import java.awt.Component

import javax.swing.JComponent

import java.util.function.IntSupplier

class BackendBlockInlayModelCreator : BackendRangeMarkerModelCreator{

  companion object {
    /**
     * One property set is shared by every block inlay model this creator builds.
     */
    private val PROPERTIES = BackendHighlighterRegistrationsHost.createDefaultProperties("IJ.BLOCK_INLAY")
    /**
     * Extension holding the transferred components, keyed by inlay id.
     */
    val KEY = Key<BlockInlayComponentsModel>("BLOCK_INLAYS_MODEL_EXTENSION_KEY")
  }

  override fun accept(rangeMarker: RangeMarkerEx, contributor: BackendMarkupModelContributor): Boolean =
    rangeMarker is Inlay<*> && rangeMarker is IntSupplier &&
    (rangeMarker.renderer is JComponent || rangeMarker.renderer is ComponentInlayRenderer<*>)

  override fun createModel(rangeMarker: RangeMarkerEx, contributor: BackendMarkupModelContributor): HighlighterModel? {
    val blockInlaysModel = contributor.protocolMarkupModel.getExtension(KEY)
    val inlay = rangeMarker as Inlay<*>

    // Only the placement, full-width renderer, priority, focus flag, greediness, id and offsets
    // vary between inlays; the literal arguments are the same for all of them.
    val model = BlockInlayHighlighterModel(inlay.placement == Inlay.Placement.ABOVE_LINE,
                                           inlay.renderer is FullEditorWidthRenderer,
                                           inlay.properties.priority,
                                           RemoteTransferUIManager.isFocusWhenShown(inlay),
                                           0,
                                           true,
                                           contributor.documentVersion,
                                           rangeMarker.isGreedyToLeft,
                                           rangeMarker.isGreedyToRight,
                                           false,
                                           null,
                                           null,
                                           inlay.id,
                                           PROPERTIES,
                                           inlay.startOffset,
                                           inlay.endOffset)

    // A component is already registered for this id, so the model is reused without transferring a
    // second component under the same key.
    if (blockInlaysModel.blockInlayComponents.containsKey(rangeMarker.getId())) {
      return model
    }

    // The lifetime ties both the registration and the wrapper's child to the inlay's lifetime.
    val lifetime = contributor.storage.getLifetime(inlay)
    // For a JComponent renderer, its first child is sent rather than the renderer itself. A
    // JComponent with no children falls through to the ComponentInlayRenderer branch, which yields
    // nothing for it, so createModel returns null.
    val rendered = inlay.renderer.let { rendered ->
      (rendered as? JComponent)?.components?.takeIf { it.isNotEmpty() }?.let { it.first() as JComponent }
      ?: (rendered as? ComponentInlayRenderer<*>)?.let { it.component as JComponent } ?: return null
    }

    val clientAppSession = contributor.appSession
    // Extensions are tried in order, and the first non-null component wins.
    val component = BackendBlockInlayTransferManager.EP.extensionList.firstNotNullOfOrNull { manager ->
      manager.transferComponent(clientAppSession, rendered, lifetime)
    } ?: run {
      // This fallback runs only when direct transfer is available for the session; otherwise the
      // inlay gets no model.
      rendered.takeIf { isDirectTransferAvailable(clientAppSession) }?.let {
        createDirectTransferComponent(lifetime, clientAppSession, exposeSizePreferences(lifetime, it))
      } ?: return null
    }

    blockInlaysModel.blockInlayComponents.addUnique(lifetime, inlay.id, component)
    return model
  }

  // Wraps the component so that the wrapper reports the same size preferences as the wrapped one
  private fun exposeSizePreferences(lifetime: Lifetime, component: Component): Component =
    object : Wrapper() {
      // Each invalidation copies the child's current minimum, maximum and preferred sizes, so the
      // wrapper keeps tracking the child as it changes.
      override fun invalidate() {
        super.invalidate()
        val target = this.targetComponent
        this.minimumSize = target?.minimumSize
        this.maximumSize = target?.maximumSize
        this.preferredSize = target?.preferredSize
      }
    }.also {
      // The child is added only if the lifetime is still alive, and it is removed from the wrapper
      // when that lifetime ends.
      lifetime.bracketIfAlive(
        opening = {
          it.add(component)
        },
        terminationAction = {
          it.remove(component)
        }
      )
    }
}

/*
 * Turns editor inlays that draw themselves from a tree of inlay presentations into serializable
 * highlighter models, so that a backend can send them over the protocol. The markup pipeline first
 * calls accept to filter range markers by inlay renderer, placement and whether the session is the
 * controller. It then calls createModel, which takes the presentation from the renderer, maps the
 * placement to horizontal or block constraints, and converts the presentation tree recursively
 * with the toModel extension. A single unsupported node anywhere in the tree makes the conversion
 * return null, and the inlay is then not transferred.
 */
package com.jetbrains.rdserver.daemon.inlays

import com.intellij.codeInsight.hints.BlockInlayRenderer
import com.intellij.codeInsight.hints.InlineInlayRenderer
import com.intellij.codeInsight.hints.presentation.CenteredInsetValueProvider
import com.intellij.codeInsight.hints.presentation.ChangeOnClickPresentation
import com.intellij.codeInsight.hints.presentation.ChangeOnHoverPresentation
import com.intellij.codeInsight.hints.presentation.DynamicDelegatePresentation
import com.intellij.codeInsight.hints.presentation.DynamicInsetPresentation
import com.intellij.codeInsight.hints.presentation.IconPresentation
import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInsight.hints.presentation.InsetPresentation
import com.intellij.codeInsight.hints.presentation.LineCenteredInset
import com.intellij.codeInsight.hints.presentation.MenuOnClickPresentation
import com.intellij.codeInsight.hints.presentation.MouseHandlingPresentation
import com.intellij.codeInsight.hints.presentation.OnClickPresentation
import com.intellij.codeInsight.hints.presentation.OnHoverPresentation
import com.intellij.codeInsight.hints.presentation.PillWithBackgroundPresentation
import com.intellij.codeInsight.hints.presentation.PresentationRenderer
import com.intellij.codeInsight.hints.presentation.RecursivelyUpdatingRootPresentation
import com.intellij.codeInsight.hints.presentation.RoundCornersInsetValueProvider
import com.intellij.codeInsight.hints.presentation.RoundWithBackgroundBorderedPresentation
import com.intellij.codeInsight.hints.presentation.RoundWithBackgroundPresentation
import com.intellij.codeInsight.hints.presentation.ScaleAwareIconPresentation
import com.intellij.codeInsight.hints.presentation.ScaledContainerPresentation
import com.intellij.codeInsight.hints.presentation.ScaledIconPresentation
import com.intellij.codeInsight.hints.presentation.ScaledInsetPresentation
import com.intellij.codeInsight.hints.presentation.SequencePresentation
import com.intellij.codeInsight.hints.presentation.SpacePresentation
import com.intellij.codeInsight.hints.presentation.StatefulPresentation
import com.intellij.codeInsight.hints.presentation.StaticDelegatePresentation
import com.intellij.codeInsight.hints.presentation.TextInlayPresentation
import com.intellij.codeInsight.hints.presentation.TextInsetValueProvider
import com.intellij.codeInsight.hints.presentation.TextMetricsStorageCheckpointPresentation
import com.intellij.codeInsight.hints.presentation.TextPlaceholderPresentation
import com.intellij.codeInsight.hints.presentation.WithAttributesPresentation
import com.intellij.codeInsight.hints.presentation.WithCursorOnHoverPresentation
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.ex.RangeMarkerEx
import com.intellij.openapi.editor.impl.InlayModelImpl
import com.intellij.openapi.util.IntRef
import com.intellij.refactoring.rename.inplace.SelectableInlayPresentation
import com.jetbrains.rd.ide.model.AbstractDocumentVersion
import com.jetbrains.rd.ide.model.AttributesFlagsModel
import com.jetbrains.rd.ide.model.BlockConstrainsModel
import com.jetbrains.rd.ide.model.CenteredDynamicInsetPresentationModel
import com.jetbrains.rd.ide.model.ChangeOnMouseEventPresentationModel
import com.jetbrains.rd.ide.model.ConstrainedInlayHighlighterModel
import com.jetbrains.rd.ide.model.DynamicInsetPresentationModel
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.HorizontalConstraintsModel
import com.jetbrains.rd.ide.model.IconPresentationModel
import com.jetbrains.rd.ide.model.InlayPaddingModel
import com.jetbrains.rd.ide.model.InlayPresentationModel
import com.jetbrains.rd.ide.model.InlayRoundedCornersModel
import com.jetbrains.rd.ide.model.InsetPresentationModel
import com.jetbrains.rd.ide.model.LineCenteredInsetModel
import com.jetbrains.rd.ide.model.PillWithBackgroundPresentationModel
import com.jetbrains.rd.ide.model.RootPresentationModel
import com.jetbrains.rd.ide.model.RoundCornersDynamicInsetPresentationModel
import com.jetbrains.rd.ide.model.RoundWithBackgroundBorderedPresentationModel
import com.jetbrains.rd.ide.model.RoundWithBackgroundPresentationModel
import com.jetbrains.rd.ide.model.ScaleAwareIconPresentationModel
import com.jetbrains.rd.ide.model.ScaledContainerPresentationModel
import com.jetbrains.rd.ide.model.ScaledIconPresentationModel
import com.jetbrains.rd.ide.model.ScaledInsetPresentationModel
import com.jetbrains.rd.ide.model.SequencePresentationModel
import com.jetbrains.rd.ide.model.SpacePresentationModel
import com.jetbrains.rd.ide.model.StaticDelegatePresentationModel
import com.jetbrains.rd.ide.model.TextDynamicInsetPresentationModel
import com.jetbrains.rd.ide.model.TextInlayPresentationModel
import com.jetbrains.rd.ide.model.TextMetricsStorageCheckpointPresentationModel
import com.jetbrains.rd.ide.model.TextPlaceholderPresentationModel
import com.jetbrains.rd.ide.model.WithAttributesPresentationModel
import com.jetbrains.rd.ide.model.WithCursorOnHoverPresentationModel
import com.jetbrains.rd.platform.colors.toModel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rdclient.ui.bindableUi.views.utils.toModel
import com.jetbrains.rdserver.daemon.BackendHighlighterRegistrationsHost
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendRangeMarkerModelCreator

class BackendInlayWithPresentationModelCreator : BackendRangeMarkerModelCreator {
  companion object {
    /**
     * Used only to trace presentation types that the converter cannot map.
     */
    private val LOG = Logger.getInstance(BackendInlayWithPresentationModelCreator::class.java)
    /**
     * Created once and passed into every model built by createModel, so all inlays produced here
     * share the same registration properties.
     */
    private val PROPERTIES = BackendHighlighterRegistrationsHost.createDefaultProperties("IJ.INLAY")

    /**
     * Walks the presentation tree depth-first and builds the matching model for each node. Every
     * nested call uses the `?: return null` pattern, including the lambda passed to the inline
     * map, so one null child makes the whole call return null rather than leaving a gap. The
     * nextId counter is shared across the recursion, and each top-level call from createModel
     * starts a fresh counter at zero.
     */
    internal fun InlayPresentation.toModel(nextId: IntRef = IntRef()): InlayPresentationModel? {
      // Branches are tested in order, and the first match wins. A mouse-handling wrapper that is
      // also a StaticDelegatePresentation therefore takes the handler branch below, not the plain
      // static-delegate branch further down.
      return when (val presentation = this) {
        is TextInlayPresentation -> TextInlayPresentationModel(
          presentation.isSmall, presentation.text)
        is SequencePresentation -> SequencePresentationModel(
          presentation.presentations.map { it.toModel(nextId) ?: return null })
        is TextPlaceholderPresentation -> TextPlaceholderPresentationModel(
          presentation.length, presentation.small)
        is SpacePresentation -> SpacePresentationModel(presentation.width, presentation.height)
        is DynamicInsetPresentation -> {
          // The child is converted before the value provider is checked, so an unsupported child
          // returns null whatever the provider is.
          val inlayPresentationModel = presentation.presentation.toModel(nextId) ?: return null
          // Each known provider keeps its single parameter: left for centered, isSmall for text,
          // rightCornerRadius for round corners. Any other provider falls back to the generic
          // model, which carries only the child.
          when (val valueProvider = presentation.valueProvider) {
            is CenteredInsetValueProvider -> CenteredDynamicInsetPresentationModel(
              valueProvider.left, inlayPresentationModel)
            is TextInsetValueProvider -> TextDynamicInsetPresentationModel(
              valueProvider.isSmall, inlayPresentationModel)
            is RoundCornersInsetValueProvider -> RoundCornersDynamicInsetPresentationModel(
              valueProvider.rightCornerRadius, inlayPresentationModel)
            else -> DynamicInsetPresentationModel(inlayPresentationModel)
          }
        }
        is WithAttributesPresentation -> WithAttributesPresentationModel(
          presentation.textAttributesKey.externalName,
          AttributesFlagsModel(
            presentation.flags.skipEffects,
            presentation.flags.skipBackground,
            presentation.flags.isDefault,
          ),
          presentation.presentation.toModel(nextId) ?: return null,
        )
        is PillWithBackgroundPresentation -> PillWithBackgroundPresentationModel(
          presentation.backgroundAlpha,
          presentation.presentation.toModel(nextId) ?: return null,
        )
        is RoundWithBackgroundPresentation -> RoundWithBackgroundPresentationModel(
          presentation.backgroundAlpha,
          presentation.presentation.toModel(nextId) ?: return null,
          )
        is RoundWithBackgroundBorderedPresentation -> RoundWithBackgroundBorderedPresentationModel(
          presentation.borderWidth,
          presentation.presentation.toModel(nextId) ?: return null,
        )
        is InsetPresentation -> InsetPresentationModel(
          presentation.left,
          presentation.right,
          presentation.top,
          presentation.down,
          presentation.presentation.toModel(nextId) ?: return null,
        )
        is ScaledIconPresentation -> ScaledIconPresentationModel(
          presentation.icon.toModel() ?: return null, presentation.isSmall)
        is IconPresentation -> IconPresentationModel(presentation.icon.toModel() ?: return null)
        is WithCursorOnHoverPresentation -> WithCursorOnHoverPresentationModel(
          presentation.cursor.toModel() ?: return null,
          presentation.presentation.toModel(nextId) ?: return null,
        )
        is ChangeOnClickPresentation, is ChangeOnHoverPresentation, is MouseHandlingPresentation, is OnHoverPresentation,
        is OnClickPresentation, is MenuOnClickPresentation, is SelectableInlayPresentation, is StatefulPresentation -> {
          // Interactive wrappers are reduced to the presentation they wrap, and their click or
          // hover behaviour is not converted. A wrapper that is neither stateful, static-delegate
          // nor dynamic-delegate cannot be unwrapped, so the whole conversion yields null.
          val targetPresentation = when (presentation) {
            is StatefulPresentation -> presentation.presentation
            is StaticDelegatePresentation -> presentation.presentation
            is DynamicDelegatePresentation -> presentation.delegate
            else -> return null
          }
          // The id is read before recursing, so a wrapper always gets a lower id than any handler
          // nested inside it. For example, a handler wrapping a sequence of two handlers gets 0,
          // and its children get 1 and 2.
          val handlerId = nextId.get()
          // Incrementing before the child is converted keeps ids unique across sibling and nested
          // handlers within one tree.
          nextId.inc()
          // If the wrapped child fails to convert, the id has already been used up, but the result
          // is null anyway.
          ChangeOnMouseEventPresentationModel(handlerId, targetPresentation.toModel(nextId) ?: return null)
        }
        is ScaledInsetPresentation -> ScaledInsetPresentationModel(
          presentation.left,
          presentation.right,
          presentation.top,
          presentation.down,
          presentation.presentation.toModel(nextId) ?: return null,
        )
        is ScaledContainerPresentation -> ScaledContainerPresentationModel(
          presentation.padding?.let { InlayPaddingModel(it.left, it.right, it.top, it.bottom) },
          presentation.roundedCorners?.let { InlayRoundedCornersModel(it.arcWidth, it.arcHeight) },
          presentation.background?.toModel(),
          presentation.backgroundAlpha,
          presentation.presentation.toModel(nextId) ?: return null,
        )
        is LineCenteredInset -> LineCenteredInsetModel(presentation.presentation.toModel(nextId) ?: return null)
        is ScaleAwareIconPresentation -> ScaleAwareIconPresentationModel(presentation.icon.toModel() ?: return null,
                                                                         presentation.fontShift)
        is TextMetricsStorageCheckpointPresentation -> TextMetricsStorageCheckpointPresentationModel(
          presentation.presentation.toModel(nextId) ?: return null
        )
        is StaticDelegatePresentation -> StaticDelegatePresentationModel(presentation.presentation.toModel(nextId) ?: return null )
        is DynamicDelegatePresentation -> {
          // The current delegate is converted as a static delegate. The client receives a snapshot
          // of whatever the delegate is at conversion time.
          @Suppress("UNCHECKED_CAST") val delegate = presentation.delegate as InlayPresentation
          StaticDelegatePresentationModel(delegate.toModel(nextId) ?: return null)
        }
        else -> {
          // Unknown types are logged only at trace level. The resulting null travels up to
          // createModel, so the entire inlay is skipped without any visible error.
          LOG.trace("Unsupported presentation $presentation")
          return null
        }
      }
    }

    /**
     * Inline-renderer inlays are always accepted. Presentation-renderer inlays are accepted when
     * placed inline or after line end, or for any placement in a controller session.
     * Block-renderer inlays are accepted only in a controller session. For example, an ABOVE_LINE
     * presentation-renderer inlay in a non-controller session is rejected.
     */
    fun isPresentationInlayAccepted(inlay: Inlay<*>, session: ClientAppSession): Boolean {
      return inlay.renderer is InlineInlayRenderer ||
             (inlay.renderer is PresentationRenderer &&
              (shouldTransferBlockInlays(session) || inlay.placement == Inlay.Placement.INLINE ||
               inlay.placement == Inlay.Placement.AFTER_LINE_END)) ||
             (inlay.renderer is BlockInlayRenderer && shouldTransferBlockInlays(session))
    }

    /**
     * Kept as the single place that decides whether block inlays are sent, and both block-related
     * checks above go through it.
     */
    private fun shouldTransferBlockInlays(session: ClientAppSession): Boolean {
      return session.isController
    }
  }

  /**
   * Range markers that are not inlays are rejected at once. Only inlays passing the renderer and
   * placement rules reach createModel.
   */
  override fun accept(rangeMarker: RangeMarkerEx, contributor: BackendMarkupModelContributor): Boolean {
    val inlay = rangeMarker as? Inlay<*> ?: return false
    return isPresentationInlayAccepted(inlay, contributor.appSession)
  }

  /**
   * Relies on accept having been called first: the cast below is unchecked and would throw for a
   * non-inlay marker.
   */
  override fun createModel(rangeMarker: RangeMarkerEx, contributor: BackendMarkupModelContributor): HighlighterModel? {
    val inlay = rangeMarker as Inlay<*>
    // Inline and block renderers supply a cached presentation, while a presentation renderer
    // supplies its live one. Any other renderer produces no model.
    val pluginPresentation = when (val renderer = inlay.renderer) {
      is InlineInlayRenderer -> renderer.cachedPresentation
      is BlockInlayRenderer -> renderer.cachedPresentation
      is PresentationRenderer -> renderer.presentation
      else -> return null
    }
    // The first constructor argument distinguishes the two placements within each kind: true for
    // AFTER_LINE_END among horizontal placements, and true for ABOVE_LINE among block placements.
    // Priority and relation to the preceding text are passed through unchanged.
    val constraints = when (inlay.placement) {
      Inlay.Placement.INLINE -> HorizontalConstraintsModel(false,
                                                           inlay.properties.priority, inlay.isRelatedToPrecedingText)
      Inlay.Placement.AFTER_LINE_END -> HorizontalConstraintsModel(true, inlay.properties.priority,
                                                                   inlay.isRelatedToPrecedingText)
      // Block constraints also record whether the inlay stays visible inside a folded region, as
      // reported by the inlay model.
      Inlay.Placement.ABOVE_LINE -> BlockConstrainsModel(true,
                                                         InlayModelImpl.showWhenFolded(inlay), inlay.properties.priority, inlay.isRelatedToPrecedingText)
      Inlay.Placement.BELOW_LINE -> BlockConstrainsModel(false,
                                                         InlayModelImpl.showWhenFolded(inlay), inlay.properties.priority, inlay.isRelatedToPrecedingText)
    }
    // A recursively updating root is unwrapped so that its content is converted. If the
    // presentation is not such a root, or its content fails, the presentation itself is converted.
    // A null from both attempts drops the inlay.
    val inlayPresentation = (pluginPresentation as? RecursivelyUpdatingRootPresentation)?.content?.toModel()
                            ?: pluginPresentation.toModel()
                            ?: return null
    // Wraps the converted tree in a root model and copies greediness, id and start and end offsets
    // from the range marker. The document version from the contributor is cast to
    // AbstractDocumentVersion, so any other version type would throw here.
    return ConstrainedInlayHighlighterModel(RootPresentationModel(inlayPresentation), constraints, 0,
                                            true, contributor.documentVersion as AbstractDocumentVersion,
                                            rangeMarker.isGreedyToLeft, rangeMarker.isGreedyToRight, false,
                                            null, null, (rangeMarker as RangeMarkerEx).id, PROPERTIES, rangeMarker.startOffset,
                                            rangeMarker.endOffset)
  }
}

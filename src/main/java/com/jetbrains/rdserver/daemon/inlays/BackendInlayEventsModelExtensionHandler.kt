/*
 * Routes mouse events received over the protocol to inlay presentations in a backend editor.
 * consume subscribes to the extension's sendMouseEvent signal for the given lifetime. Each event's
 * id is resolved to an inlay, and then to its presentation through the inlay's renderer. For click
 * and move events, getCorrectPoint walks the presentation tree, counting mouse-handling wrappers
 * in visiting order, to find the wrapper numbered internalId and add up its offset. The event is
 * then replayed on the root presentation, with a popup context set on the editor component only
 * for the duration of that call.
 */
package com.jetbrains.rdserver.daemon.inlays

import com.intellij.codeInsight.hints.LinearOrderInlayRenderer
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
import com.intellij.codeInsight.hints.presentation.PresentationRenderer
import com.intellij.codeInsight.hints.presentation.RecursivelyUpdatingRootPresentation
import com.intellij.codeInsight.hints.presentation.RoundWithBackgroundBorderedPresentation
import com.intellij.codeInsight.hints.presentation.RoundWithBackgroundPresentation
import com.intellij.codeInsight.hints.presentation.ScaleAwareIconPresentation
import com.intellij.codeInsight.hints.presentation.scaleByFont
import com.intellij.codeInsight.hints.presentation.ScaledContainerPresentation
import com.intellij.codeInsight.hints.presentation.ScaledIconPresentation
import com.intellij.codeInsight.hints.presentation.ScaledInsetPresentation
import com.intellij.codeInsight.hints.presentation.SequencePresentation
import com.intellij.codeInsight.hints.presentation.SpacePresentation
import com.intellij.codeInsight.hints.presentation.StatefulPresentation
import com.intellij.codeInsight.hints.presentation.StaticDelegatePresentation
import com.intellij.codeInsight.hints.presentation.TextInlayPresentation
import com.intellij.codeInsight.hints.presentation.TextPlaceholderPresentation
import com.intellij.codeInsight.hints.presentation.WithAttributesPresentation
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.util.IntRef
import com.intellij.openapi.util.Key
import com.intellij.refactoring.rename.inplace.SelectableInlayPresentation
import com.jetbrains.rd.ide.model.BePopupPositionMousePositionContext
import com.jetbrains.rd.ide.model.ChangeOnMouseEventPresentationModel
import com.jetbrains.rd.ide.model.InlayPresentationModel
import com.jetbrains.rd.ide.model.InlayWithPresentationEventsModel
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.ide.model.MouseClickedEventModel
import com.jetbrains.rd.ide.model.MouseEventModel
import com.jetbrains.rd.ide.model.MouseExitedEventModel
import com.jetbrains.rd.ide.model.MouseMovedEventModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.daemon.BackendEditorMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendProtocolMarkupModelExtensionHandler
import com.jetbrains.rdserver.ui.contextProviders.BeBackendCustomContextProvider

import java.awt.Point
import java.awt.event.MouseEvent

import javax.swing.JComponent

/**
 * Handles the InlayWithPresentationEventsModel extension that is attached to backend markup
 * models.
 */
class BackendInlayEventsModelExtensionHandler : BackendProtocolMarkupModelExtensionHandler {

  override fun consume(
    lifetime: Lifetime,
    extensions: List<MarkupModelExtension>,
    contributor: BackendMarkupModelContributor,
  ) {
    // Only editor contributors provide the editor component and range-marker lookup used below, so
    // other contributors are ignored.
    if (contributor !is BackendEditorMarkupModelContributor) return
    // Nothing is subscribed when no model is registered under KEY.
    val extension = contributor.getExtension(KEY) ?: return
    // The subscription ends when the lifetime ends, so no handler outlives the markup model.
    extension.sendMouseEvent.advise(lifetime) {
      // Each event is handled inside a write-intent read action, and the presentation's mouse
      // handlers run within it.
      WriteIntentReadAction.compute<Unit, Nothing> {
        val presentation = getPresentationById(it.id, contributor)
        // An unknown id, or one whose range marker is not an inlay with a supported renderer, only
        // logs a warning and drops the event.
        if (presentation == null) {
          LOG.warn("invalid highlighter id in event received")
          return@compute
        }
        val eventComponent = contributor.editor.component
        when (it) {
          is MouseClickedEventModel -> {
            // The point is the target wrapper's offset inside the root presentation. It is null
            // when no wrapper numbered internalId produces a model equal to the one received.
            val point = getCorrectPoint(presentation, it.internalId, it.innerPresentationModel)
            if (point == null) {
              LOG.warn("invalid inner presentation id or model in event received")
              return@compute
            }
            // This sets a mouse-position popup context on the editor component while the handler
            // runs. The finally block resets it to null even if the handler throws, so later
            // popups do not inherit it.
            BeBackendCustomContextProvider.setPopupContext(eventComponent, BePopupPositionMousePositionContext())
            try {
              // The model's event is rebuilt as a Swing MouseEvent whose source is the editor
              // component.
              presentation.mouseClicked(it.mouseEvent.fromModel(eventComponent), point)
            } finally {
              BeBackendCustomContextProvider.setPopupContext(eventComponent, null)
            }
          }

          is MouseMovedEventModel -> {
            val point = getCorrectPoint(presentation, it.internalId, it.innerPresentationModel)
            if (point == null) {
              LOG.warn("invalid inner presentation id or model in event received")
              return@compute
            }
            BeBackendCustomContextProvider.setPopupContext(eventComponent, BePopupPositionMousePositionContext())
            try {
              presentation.mouseMoved(it.mouseEvent.fromModel(eventComponent), point)
            } finally {
              BeBackendCustomContextProvider.setPopupContext(eventComponent, null)
            }
          }

          is MouseExitedEventModel -> {
            // Exit needs no coordinates, so no tree walk is done.
            presentation.mouseExited()
          }
        }
      }
    }
  }

  /**
   * Returns null both when no range marker exists for the id and when the marker is not an Inlay.
   */
  private fun getInlayById(id: Long, contributor: BackendEditorMarkupModelContributor): Inlay<*>? {
    val rangeMarker = contributor.getRangeMarker(id)
    return if (rangeMarker == null) null else rangeMarker as? Inlay<*>
  }

  private fun getPresentationById(id: Long, contributor: BackendEditorMarkupModelContributor): InlayPresentation? {
    val inlay = getInlayById(id, contributor) ?: return null
    // A linear-order renderer's cached presentation is unwrapped from its
    // RecursivelyUpdatingRootPresentation to reach the content. Any other renderer type yields
    // null.
    val presentation = when (val renderer = inlay.renderer) {
      is LinearOrderInlayRenderer<*> -> {
        (renderer.getCachedPresentation() as? RecursivelyUpdatingRootPresentation)?.content
      }
      is PresentationRenderer -> {
        renderer.presentation
      }
      else -> null
    }
    return presentation
  }

  @Suppress("DuplicatedCode")
  private fun MouseEventModel.fromModel(component: JComponent): MouseEvent {
    // The timestamp is the current time rather than the remote one, and popupTrigger is always
    // false.
    return MouseEvent(component, id, System.currentTimeMillis(), modifiers, x, y, clickCount, false, button)
  }

  // We don't want to recursive inside TextInlayPresentation, SpacePresentation, TextPlaceholderPresentation
  private fun getCorrectPoint(
    presentation: InlayPresentation,
    childIdToFind: Int,
    model: InlayPresentationModel,
    nextId: IntRef = IntRef(),
  ): Point? {
      // Returns the target wrapper's offset relative to presentation, or null. The nextId counter
      // is shared across the whole recursion, so every wrapper visited before the target, in any
      // branch, shifts the numbering. Text, placeholder, space and icon leaves end a branch with
      // null.
      return when (presentation) {
      is TextInlayPresentation,
      is TextPlaceholderPresentation,
      is SpacePresentation,
      is IconPresentation,
      is ScaledIconPresentation,
      is ScaleAwareIconPresentation -> null

      is InsetPresentation -> {
        // Fixed insets shift the child's point by their left and top margins.
        val point =
          getCorrectPoint(presentation.presentation, childIdToFind, model, nextId) ?: return null
        Point(point.x + presentation.left, point.y + presentation.top)
      }

      is ScaledInsetPresentation -> {
        val point =
          getCorrectPoint(presentation.presentation, childIdToFind, model, nextId) ?: return null
        // The margins are scaled by the editor font size before being added.
        Point(
          point.x + presentation.left.scaleByFont(presentation.editor.colorsScheme.editorFontSize2D),
          point.y + presentation.top.scaleByFont(presentation.editor.colorsScheme.editorFontSize2D)
        )
      }
      is ScaledContainerPresentation -> {
        val point =
          getCorrectPoint(presentation.presentation, childIdToFind, model, nextId) ?: return null
        // A missing padding contributes zero on each axis.
        Point(
          point.x + (presentation.padding?.left ?: 0).scaleByFont(presentation.editor.colorsScheme.editorFontSize2D),
          point.y + (presentation.padding?.top ?: 0).scaleByFont(presentation.editor.colorsScheme.editorFontSize2D)
        )
      }
      is DynamicInsetPresentation -> {
        val point =
          getCorrectPoint(presentation.presentation, childIdToFind, model, nextId) ?: return null
        Point(point.x + presentation.valueProvider.left, point.y + presentation.valueProvider.top)
      }

      is RoundWithBackgroundPresentation -> getCorrectPoint(presentation.presentation, childIdToFind, model, nextId)
      is RoundWithBackgroundBorderedPresentation -> getCorrectPoint(presentation.presentation, childIdToFind, model, nextId)
      is LineCenteredInset -> {
        val point =
          getCorrectPoint(presentation.presentation, childIdToFind, model, nextId) ?: return null
        // The child is centred vertically in the line. For example, a line height of 20 and a
        // child height of 14 add 3 to y.
        Point(point.x, point.y + (presentation.editor.lineHeight - presentation.presentation.height) / 2)
      }
      is WithAttributesPresentation -> {
        getCorrectPoint(presentation.presentation, childIdToFind, model, nextId)
      }

      is SequencePresentation -> {
        // Children are searched in order, and the first one that yields a point wins. Its x is
        // shifted by the sum of the widths of the elements before it. For example, widths 10 and
        // 25 before the match add 35.
        for (sequenceElement in presentation.presentations) {
          val foundPresentation =
            getCorrectPoint(sequenceElement, childIdToFind, model, nextId) ?: continue
          var accumulatedWidth = 0
          for (element in presentation.presentations) {
            val width = element.width
            // The matching element is located again by equality so that the widths before it can
            // be summed.
            if (element == sequenceElement) {
              return Point(foundPresentation.x + accumulatedWidth, foundPresentation.y)
            }
            accumulatedWidth += width
          }
          return null
        }
        // No child contained the target.
        null
      }


      is ChangeOnClickPresentation,
      is ChangeOnHoverPresentation,
      is MouseHandlingPresentation,
      is OnHoverPresentation,
      is OnClickPresentation,
      is MenuOnClickPresentation,
      is SelectableInlayPresentation,
      is StatefulPresentation -> {
        // Only stateful and delegate wrappers expose a child. Any other mouse-handling type ends
        // the search with null.
        val presentationToWork = when (presentation) {
          is StatefulPresentation -> presentation.presentation
          is StaticDelegatePresentation -> presentation.presentation
          is DynamicDelegatePresentation -> presentation.delegate
          else -> return null
        }
        // Each wrapper of this kind consumes one id. When the counter reaches the target, the
        // wrapped child is converted to a model with the counter already advanced. That model,
        // wrapped with the wrapper's id, must equal the received model for the match to count.
        if (nextId.get() == childIdToFind) {
          val currentId = nextId.get()
          nextId.inc()
          val currentModel = with(BackendInlayWithPresentationModelCreator) { presentationToWork.toModel(nextId) }
                               ?: return null
          val currentWrapperModel = ChangeOnMouseEventPresentationModel(currentId, currentModel)
          // The wrapper itself is the target, so its offset relative to itself is zero.
          if (model == currentWrapperModel) return Point(0, 0) else return null
        } else {
          // A non-matching wrapper still consumes its id before the search descends into its
          // child.
          nextId.inc()
          getCorrectPoint(presentationToWork, childIdToFind, model, nextId)
        }
      }

      is StaticDelegatePresentation -> getCorrectPoint(presentation.presentation, childIdToFind, model, nextId)
      is DynamicDelegatePresentation -> getCorrectPoint(presentation.delegate, childIdToFind, model, nextId)
      else -> null
    }
  }

  companion object {
    /**
     * Key under which the contributor stores the events model that consume subscribes to.
     */
    val KEY: Key<InlayWithPresentationEventsModel> =
      Key<InlayWithPresentationEventsModel>("INLAY_WITH_PRESENTATION_EVENTS_MODEL_EXTENSION_KEY")
    /**
     * Warnings are logged under the BackendInlayWithPresentationModelCreator class's category.
     */
    private val LOG: Logger = Logger.getInstance(BackendInlayWithPresentationModelCreator::class.java)
  }
}

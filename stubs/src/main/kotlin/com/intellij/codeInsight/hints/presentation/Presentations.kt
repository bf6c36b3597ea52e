// Stand-in for the IDE platform: inlay presentations, a tree of boxes that size themselves, pass mouse events down and tell listeners of changes.
package com.intellij.codeInsight.hints.presentation

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.MouseEvent
import javax.swing.Icon
import kotlin.math.roundToInt

interface PresentationListener {
  fun contentChanged(area: Rectangle)
  fun sizeChanged(previous: Dimension, current: Dimension)
}

/**
 * The platform's presentations also paint themselves, but this stub has no painting, so the
 * colors, attributes, corners and cursors kept below are only stored.
 */
interface InlayPresentation {
  val width: Int
  val height: Int
  fun mouseClicked(event: MouseEvent, translated: Point)
  fun mouseMoved(event: MouseEvent, translated: Point)
  fun mouseExited()
  fun addListener(listener: PresentationListener)
  fun removeListener(listener: PresentationListener)
}

abstract class BasePresentation : InlayPresentation {
  private val listeners = java.util.concurrent.CopyOnWriteArrayList<PresentationListener>()
  override fun mouseClicked(event: MouseEvent, translated: Point) {}
  override fun mouseMoved(event: MouseEvent, translated: Point) {}
  override fun mouseExited() {}
  override fun addListener(listener: PresentationListener) { listeners.add(listener) }
  override fun removeListener(listener: PresentationListener) { listeners.remove(listener) }
  fun fireContentChanged(area: Rectangle = Rectangle(0, 0, width, height)) = listeners.forEach { it.contentChanged(area) }
  fun fireSizeChanged(previous: Dimension, current: Dimension) = listeners.forEach { it.sizeChanged(previous, current) }
}

/** The same font-relative scaling as the editor: sizes are given for a 13pt font. */
fun Int.scaleByFont(fontSize: Float): Int = (this * fontSize / 13f).roundToInt()

/**
 * Unlike the platform, which measures the text with the editor's font, this stub uses fixed sizes
 * of 7 pixels a character and 16 high, so "abc" is 21 by 16.
 */
class TextInlayPresentation(val text: String, val isSmall: Boolean, override val width: Int = text.length * 7, override val height: Int = 16) : BasePresentation()

/**
 * Fixed sizing stands in for font measuring here too: a length of 4 gives 28 by 16.
 */
class TextPlaceholderPresentation(val length: Int, val small: Boolean, override val width: Int = length * 7, override val height: Int = 16) : BasePresentation()

class SpacePresentation(override val width: Int, override val height: Int) : BasePresentation()

open class IconPresentation(val icon: Icon) : BasePresentation() {
  override val width get() = icon.iconWidth
  override val height get() = icon.iconHeight
}

class ScaledIconPresentation(val icon: Icon, val isSmall: Boolean) : BasePresentation() {
  override val width get() = icon.iconWidth
  override val height get() = icon.iconHeight
}

class ScaleAwareIconPresentation(val icon: Icon, val fontShift: Int) : BasePresentation() {
  override val width get() = icon.iconWidth
  override val height get() = icon.iconHeight
}

/** Lays its children out left to right and sends mouse events to the child under the point. */
class SequencePresentation(val presentations: List<InlayPresentation>) : BasePresentation() {
  /**
   * The platform's sequence listens to its children and passes their content and size changes on,
   * but this stub adds no listeners to them, so a child's change reaches no listener of the
   * sequence.
   */
  override val width get() = presentations.sumOf { it.width }
  override val height get() = presentations.maxOfOrNull { it.height } ?: 0
  private var hovered: InlayPresentation? = null

  private fun childAt(point: Point): Pair<InlayPresentation, Point>? {
    var x = 0
    for (p in presentations) {
      if (point.x < x + p.width) return p to Point(point.x - x, point.y)
      x += p.width
    }
    return null
  }

  override fun mouseClicked(event: MouseEvent, translated: Point) {
    childAt(translated)?.let { (p, point) -> p.mouseClicked(event, point) }
  }

  override fun mouseMoved(event: MouseEvent, translated: Point) {
    val hit = childAt(translated)
    if (hit?.first !== hovered) hovered?.mouseExited()
    hovered = hit?.first
    hit?.let { (p, point) -> p.mouseMoved(event, point) }
  }

  override fun mouseExited() {
    hovered?.mouseExited()
    hovered = null
  }
}

/** Shows another presentation and passes everything to it. */
open class StaticDelegatePresentation(val presentation: InlayPresentation) : BasePresentation() {
  override val width get() = presentation.width
  override val height get() = presentation.height
  override fun mouseClicked(event: MouseEvent, translated: Point) = presentation.mouseClicked(event, translated)
  override fun mouseMoved(event: MouseEvent, translated: Point) = presentation.mouseMoved(event, translated)
  override fun mouseExited() = presentation.mouseExited()
  override fun addListener(listener: PresentationListener) = presentation.addListener(listener)
  override fun removeListener(listener: PresentationListener) = presentation.removeListener(listener)
}

/** Shows a presentation that can be swapped; listeners hear of the swap. */
open class DynamicDelegatePresentation(delegate: InlayPresentation) : BasePresentation() {
  /**
   * The platform forwards the current delegate's own content and size changes, but this stub adds
   * no listener to the delegate, so only swaps made through this setter reach listeners.
   */
  var delegate: InlayPresentation = delegate
    set(value) {
      if (value === field) return
      val previous = Dimension(field.width, field.height)
      field.mouseExited()
      field = value
      val current = Dimension(value.width, value.height)
      if (previous != current) fireSizeChanged(previous, current)
      fireContentChanged()
    }
  override val width get() = delegate.width
  override val height get() = delegate.height
  override fun mouseClicked(event: MouseEvent, translated: Point) = delegate.mouseClicked(event, translated)
  override fun mouseMoved(event: MouseEvent, translated: Point) = delegate.mouseMoved(event, translated)
  override fun mouseExited() = delegate.mouseExited()
}

/** A presentation built from a state; changing the state rebuilds it. */
abstract class StatefulPresentation(state: Any) : DynamicDelegatePresentation(SpacePresentation(0, 0)) {
  var state: Any = state
    set(value) {
      field = value
      delegate = build()
    }
  val presentation: InlayPresentation get() = delegate
  protected abstract fun build(): InlayPresentation
}

class OnClickPresentation(presentation: InlayPresentation, val clickListener: (MouseEvent, Point) -> Unit) : StaticDelegatePresentation(presentation) {
  override fun mouseClicked(event: MouseEvent, translated: Point) = clickListener(event, translated)
}

class MenuOnClickPresentation(presentation: InlayPresentation, val menuActions: (MouseEvent) -> Unit) : StaticDelegatePresentation(presentation) {
  override fun mouseClicked(event: MouseEvent, translated: Point) {
    if (event.isPopupTrigger || event.button == MouseEvent.BUTTON3) menuActions(event) else super.mouseClicked(event, translated)
  }
}

/** Tells its listener the event while the mouse is over it and null when it leaves. */
class OnHoverPresentation(presentation: InlayPresentation, val onHover: (MouseEvent?) -> Unit) : StaticDelegatePresentation(presentation) {
  override fun mouseMoved(event: MouseEvent, translated: Point) { onHover(event); super.mouseMoved(event, translated) }
  override fun mouseExited() { onHover(null); super.mouseExited() }
}

class MouseHandlingPresentation(
  presentation: InlayPresentation,
  private val clickListener: ((MouseEvent, Point) -> Unit)?,
  private val hoverListener: ((MouseEvent?) -> Unit)?,
) : StaticDelegatePresentation(presentation) {
  override fun mouseClicked(event: MouseEvent, translated: Point) { clickListener?.invoke(event, translated) ?: super.mouseClicked(event, translated) }
  override fun mouseMoved(event: MouseEvent, translated: Point) { hoverListener?.invoke(event); super.mouseMoved(event, translated) }
  override fun mouseExited() { hoverListener?.invoke(null); super.mouseExited() }
}

/** Shows the first presentation until clicked, then the second. */
class ChangeOnClickPresentation(private val notClicked: InlayPresentation, private val onClick: () -> InlayPresentation) : DynamicDelegatePresentation(notClicked) {
  override fun mouseClicked(event: MouseEvent, translated: Point) {
    if (delegate === notClicked) delegate = onClick() else super.mouseClicked(event, translated)
  }
}

/** Shows the second presentation while the mouse is over it. */
class ChangeOnHoverPresentation(private val noHover: InlayPresentation, private val hover: () -> InlayPresentation) : DynamicDelegatePresentation(noHover) {
  override fun mouseMoved(event: MouseEvent, translated: Point) {
    if (delegate === noHover) delegate = hover()
    super.mouseMoved(event, translated)
  }
  override fun mouseExited() {
    super.mouseExited()
    delegate = noHover
  }
}

/**
 * In the platform this sets the editor's cursor while the mouse is over it and resets it on exit,
 * but this stub only passes events on.
 */
class WithCursorOnHoverPresentation(presentation: InlayPresentation, val cursor: Cursor, val editor: Editor) : StaticDelegatePresentation(presentation)

class AttributesFlags(val skipEffects: Boolean = false, val skipBackground: Boolean = false, val isDefault: Boolean = false)

class WithAttributesPresentation(presentation: InlayPresentation, val textAttributesKey: TextAttributesKey, val editor: Editor, val flags: AttributesFlags = AttributesFlags()) :
  StaticDelegatePresentation(presentation)

class RoundWithBackgroundPresentation(presentation: InlayPresentation, val arcWidth: Int, val arcHeight: Int, val color: Color? = null, val backgroundAlpha: Float = 0.55f) :
  StaticDelegatePresentation(presentation)

class RoundWithBackgroundBorderedPresentation(presentation: InlayPresentation, val borderWidth: Int) : StaticDelegatePresentation(presentation) {
  override val width get() = presentation.width + 2 * borderWidth
  override val height get() = presentation.height + 2 * borderWidth
  override fun mouseClicked(event: MouseEvent, translated: Point) = presentation.mouseClicked(event, Point(translated.x - borderWidth, translated.y - borderWidth))
  override fun mouseMoved(event: MouseEvent, translated: Point) = presentation.mouseMoved(event, Point(translated.x - borderWidth, translated.y - borderWidth))
}

class PillWithBackgroundPresentation(presentation: InlayPresentation, val backgroundAlpha: Float = 0.55f) : StaticDelegatePresentation(presentation)

class TextMetricsStorageCheckpointPresentation(presentation: InlayPresentation) : StaticDelegatePresentation(presentation)

/** Adds fixed margins around a presentation. */
open class InsetPresentation(presentation: InlayPresentation, val left: Int = 0, val right: Int = 0, val top: Int = 0, val down: Int = 0) :
  StaticDelegatePresentation(presentation) {
  open val scale: (Int) -> Int get() = { it }
  override val width get() = presentation.width + scale(left) + scale(right)
  override val height get() = presentation.height + scale(top) + scale(down)
  private fun inner(point: Point) = Point(point.x - scale(left), point.y - scale(top))
  /**
   * The platform's inset forwards only points inside the inner presentation and sends it
   * mouseExited when the mouse moves into a margin, but this stub forwards margin points too: with
   * left 5, x 2 arrives as -3.
   */
  override fun mouseClicked(event: MouseEvent, translated: Point) = presentation.mouseClicked(event, inner(translated))
  override fun mouseMoved(event: MouseEvent, translated: Point) = presentation.mouseMoved(event, inner(translated))
}

/** Margins given for a 13pt font, scaled with the editor's font. */
class ScaledInsetPresentation(presentation: InlayPresentation, left: Int = 0, right: Int = 0, top: Int = 0, down: Int = 0, val editor: Editor) :
  InsetPresentation(presentation, left, right, top, down) {
  override val scale: (Int) -> Int get() = { it.scaleByFont(editor.colorsScheme.editorFontSize2D) }
}

class InlayPadding(val left: Int, val right: Int, val top: Int, val bottom: Int)

class InlayRoundedCorners(val arcWidth: Int, val arcHeight: Int)

class ScaledContainerPresentation(
  presentation: InlayPresentation,
  val editor: Editor,
  val padding: InlayPadding? = null,
  val roundedCorners: InlayRoundedCorners? = null,
  val background: Color? = null,
  val backgroundAlpha: Float = 0.55f,
) : StaticDelegatePresentation(presentation) {
  private fun scaled(v: Int?) = (v ?: 0).scaleByFont(editor.colorsScheme.editorFontSize2D)
  override val width get() = presentation.width + scaled(padding?.left) + scaled(padding?.right)
  override val height get() = presentation.height + scaled(padding?.top) + scaled(padding?.bottom)
  private fun inner(point: Point) = Point(point.x - scaled(padding?.left), point.y - scaled(padding?.top))
  override fun mouseClicked(event: MouseEvent, translated: Point) = presentation.mouseClicked(event, inner(translated))
  override fun mouseMoved(event: MouseEvent, translated: Point) = presentation.mouseMoved(event, inner(translated))
}

/** Centres a presentation vertically on the editor line. */
class LineCenteredInset(presentation: InlayPresentation, val editor: Editor) : StaticDelegatePresentation(presentation) {
  override val height get() = editor.lineHeight
  private fun inner(point: Point) = Point(point.x, point.y - (editor.lineHeight - presentation.height) / 2)
  override fun mouseClicked(event: MouseEvent, translated: Point) = presentation.mouseClicked(event, inner(translated))
  override fun mouseMoved(event: MouseEvent, translated: Point) = presentation.mouseMoved(event, inner(translated))
}

interface InsetValueProvider {
  val left: Int get() = 0
  val right: Int get() = 0
  val top: Int get() = 0
  val down: Int get() = 0
}

class CenteredInsetValueProvider(override val left: Int, override val top: Int = 0) : InsetValueProvider

class TextInsetValueProvider(val isSmall: Boolean, override val left: Int = 0, override val top: Int = 0) : InsetValueProvider

class RoundCornersInsetValueProvider(val rightCornerRadius: Int, override val left: Int = 0, override val top: Int = 0) : InsetValueProvider

/** Margins taken from a provider when they are needed. */
class DynamicInsetPresentation(presentation: InlayPresentation, val valueProvider: InsetValueProvider) : StaticDelegatePresentation(presentation) {
  override val width get() = presentation.width + valueProvider.left + valueProvider.right
  override val height get() = presentation.height + valueProvider.top + valueProvider.down
  private fun inner(point: Point) = Point(point.x - valueProvider.left, point.y - valueProvider.top)
  override fun mouseClicked(event: MouseEvent, translated: Point) = presentation.mouseClicked(event, inner(translated))
  override fun mouseMoved(event: MouseEvent, translated: Point) = presentation.mouseMoved(event, inner(translated))
}

/** The root of a renderer's presentation tree; replacing the content tells listeners. */
class RecursivelyUpdatingRootPresentation(content: InlayPresentation) : DynamicDelegatePresentation(content) {
  var content: InlayPresentation
    get() = delegate
    set(value) { delegate = value }
}

/** Draws one presentation as an inlay. */
class PresentationRenderer(val presentation: InlayPresentation) : com.intellij.openapi.editor.EditorCustomElementRenderer

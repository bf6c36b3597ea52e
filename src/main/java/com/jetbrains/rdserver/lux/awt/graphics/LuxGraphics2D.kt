/*
 * Records drawing instead of rendering it. Every drawing call is reduced to a few kinds of
 * operation and handed to the pipe with this graphics: shapes to draw or fill, strings, image
 * regions, clears and area copies. The [state] object carries the paint, font, composite, stroke,
 * transform and clip the pipe needs for each operation. The many overloads funnel into those few
 * kinds: integer geometry becomes float shapes, image calls reach the nine-coordinate drawImage,
 * and attributed text is laid out and drawn back through this graphics. Copies from create share
 * the pipe and start from a copy of the state and hints, and [depth] decides which dispose
 * flushes.
 */
package com.jetbrains.rdserver.lux.awt.graphics

import com.jetbrains.rd.platform.codeWithMe.lux.awt.LuxGraphicsState
import com.jetbrains.rdserver.lux.awt.pipe.LuxGraphicsPipe
import java.awt.AlphaComposite
import java.awt.Color
import java.awt.Composite
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsConfiguration
import java.awt.Image
import java.awt.Paint
import java.awt.Polygon
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.Stroke
import java.awt.Window
import java.awt.font.FontRenderContext
import java.awt.font.GlyphVector
import java.awt.font.TextLayout
import java.awt.geom.AffineTransform
import java.awt.geom.Arc2D
import java.awt.geom.Area
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.awt.image.BufferedImageOp
import java.awt.image.ImageObserver
import java.awt.image.RenderedImage
import java.awt.image.VolatileImage
import java.awt.image.renderable.RenderableImage
import java.text.AttributedCharacterIterator

/**
 * Graphics of a drawn component: keeps the drawing state in [state] and hands every drawing
 * operation to the pipe, which records it for the client. Nothing is rendered here.
 */
class LuxGraphics2D private constructor(
  private val pipe: LuxGraphicsPipe,
  private var deviceConfiguration: GraphicsConfiguration?,
  private val hints: RenderingHints,
  private var color: Color,
  /** 0 for the component's own graphics, 1 for those it hands out (each paint pass takes one), more for their copies. */
  private val depth: Int = 0,
) : Graphics2D() {
  /**
   * Passed along with this graphics on each queued command; the setters below write into it, and
   * create copies it into each new graphics.
   */
  val state: LuxGraphicsState = LuxGraphicsState()

  companion object {
    /** Starts with the window's colors, font and screen. */
    fun create(window: Window, pipe: LuxGraphicsPipe): LuxGraphics2D =
      LuxGraphics2D(pipe, window.graphicsConfiguration, RenderingHints(null), window.foreground ?: Color.BLACK).apply {
        // The paint starts as the foreground color, which is also kept in color, so getColor and
        // getPaint agree until a non-color paint is set.
        state.paint = color
        state.backgroundColor = window.background ?: Color.WHITE
        state.font = window.font ?: Font(Font.DIALOG, Font.PLAIN, 12)
      }

    // The list position is what hintsChanged stores in state.textAliasing: ON maps to 2, LCD_HBGR
    // to 5, so this order must not change.
    private val textAntialiasingValues = listOf(
      RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF, RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
      RenderingHints.VALUE_TEXT_ANTIALIAS_GASP, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HBGR,
      RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VRGB, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_VBGR)

    /** Measures text as a graphics with the same font hints would. */
    private val scratch = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)
  }

  /**
   * Only this graphics changes screen; copies made earlier keep theirs, and later create calls
   * pass the new one on.
   */
  fun setDeviceConfiguration(gc: GraphicsConfiguration) {
    deviceConfiguration = gc
  }

  /**
   * Hints are cloned so that a copy's hint changes do not reach this graphics; the copy is one
   * level deeper, and its state starts as a copy of this one.
   */
  override fun create(): Graphics = LuxGraphics2D(pipe, deviceConfiguration, hints.clone() as RenderingHints, color, depth + 1).also { state.copyInto(it.state) }

  /** A paint pass ends with the graphics it was handed: what it drew goes to the client then. */
  override fun dispose() {
    // Disposing the component's own graphics (depth 0) or a nested copy (depth 2 or more) sends
    // nothing; only the graphics handed to a paint pass flushes, once, when it is disposed.
    if (depth == 1) pipe.flush()
  }

  /** A graphics the collector finds undisposed has nothing more to send; the finalizer's thread never flushes. */
  @Deprecated("Graphics.finalize is deprecated")
  override fun finalize() {}

  // Drawing: shapes go in user space, the transform travels in the state.
  override fun draw(s: Shape) = pipe.draw(this, s)

  /**
   * Most shape-drawing overloads end here or in draw, so the stroke, paint and transform in the
   * state apply to all of them alike.
   */
  override fun fill(s: Shape) = pipe.fill(this, s)

  /**
   * Integer positions are widened to float and take the float path to the pipe.
   */
  override fun drawString(str: String, x: Int, y: Int) = drawString(str, x.toFloat(), y.toFloat())

  override fun drawString(str: String, x: Float, y: Float) = pipe.drawString(this, str, x, y)

  override fun drawString(iterator: AttributedCharacterIterator, x: Int, y: Int) = drawString(iterator, x.toFloat(), y.toFloat())

  override fun drawString(iterator: AttributedCharacterIterator, x: Float, y: Float) {
    // TextLayout rejects empty text, so an empty iterator draws nothing.
    if (iterator.beginIndex == iterator.endIndex) return
    // The layout draws back through this graphics, so its output reaches the pipe by the overrides
    // here, measured with the current font render context.
    TextLayout(iterator, fontRenderContext).draw(this, x, y)
  }

  /**
   * Glyph vectors go as filled outlines placed at (x, y), not as text commands.
   */
  override fun drawGlyphVector(g: GlyphVector, x: Float, y: Float) = fill(g.getOutline(x, y))

  override fun drawLine(x1: Int, y1: Int, x2: Int, y2: Int) = draw(Line2D.Float(x1.toFloat(), y1.toFloat(), x2.toFloat(), y2.toFloat()))

  override fun fillRect(x: Int, y: Int, width: Int, height: Int) = fill(Rectangle(x, y, width, height))

  /**
   * Not turned into a fill: the rectangle goes to the pipe as a clear command, queued with the
   * state that holds backgroundColor.
   */
  override fun clearRect(x: Int, y: Int, width: Int, height: Int) = pipe.clearRect(this, Rectangle(x, y, width, height))

  /**
   * The offsets travel with the source rectangle; for example (0,0,10,10) with dx 5 and dy 0
   * copies onto (5,0,10,10).
   */
  override fun copyArea(x: Int, y: Int, width: Int, height: Int, dx: Int, dy: Int) = pipe.copyArea(this, Rectangle(x, y, width, height), dx, dy)

  override fun drawRoundRect(x: Int, y: Int, width: Int, height: Int, arcWidth: Int, arcHeight: Int) =
    draw(RoundRectangle2D.Float(x.toFloat(), y.toFloat(), width.toFloat(), height.toFloat(), arcWidth.toFloat(), arcHeight.toFloat()))

  override fun fillRoundRect(x: Int, y: Int, width: Int, height: Int, arcWidth: Int, arcHeight: Int) =
    fill(RoundRectangle2D.Float(x.toFloat(), y.toFloat(), width.toFloat(), height.toFloat(), arcWidth.toFloat(), arcHeight.toFloat()))

  override fun drawOval(x: Int, y: Int, width: Int, height: Int) = draw(Ellipse2D.Float(x.toFloat(), y.toFloat(), width.toFloat(), height.toFloat()))

  override fun fillOval(x: Int, y: Int, width: Int, height: Int) = fill(Ellipse2D.Float(x.toFloat(), y.toFloat(), width.toFloat(), height.toFloat()))

  override fun drawArc(x: Int, y: Int, width: Int, height: Int, startAngle: Int, arcAngle: Int) =
    draw(Arc2D.Float(x.toFloat(), y.toFloat(), width.toFloat(), height.toFloat(), startAngle.toFloat(), arcAngle.toFloat(), Arc2D.OPEN))

  /**
   * Unlike drawArc, which uses OPEN, the filled arc closes as a pie wedge through the center.
   */
  override fun fillArc(x: Int, y: Int, width: Int, height: Int, startAngle: Int, arcAngle: Int) =
    fill(Arc2D.Float(x.toFloat(), y.toFloat(), width.toFloat(), height.toFloat(), startAngle.toFloat(), arcAngle.toFloat(), Arc2D.PIE))

  override fun drawPolyline(xPoints: IntArray, yPoints: IntArray, nPoints: Int) {
    // With fewer than two points there is no segment; a single point would leave a path with only
    // a moveTo.
    if (nPoints < 2) return
    draw(Path2D.Float().apply {
      moveTo(xPoints[0].toFloat(), yPoints[0].toFloat())
      for (i in 1 until nPoints) lineTo(xPoints[i].toFloat(), yPoints[i].toFloat())
    })
  }

  /**
   * Polygon closes the outline back to the first point, unlike drawPolyline.
   */
  override fun drawPolygon(xPoints: IntArray, yPoints: IntArray, nPoints: Int) = draw(Polygon(xPoints, yPoints, nPoints))

  override fun fillPolygon(xPoints: IntArray, yPoints: IntArray, nPoints: Int) = fill(Polygon(xPoints, yPoints, nPoints))

  // Images: the region drawn is cached and goes to the client by its cache id. An image not yet
  // loaded draws nothing, and says so.
  override fun drawImage(img: Image?, dx1: Int, dy1: Int, dx2: Int, dy2: Int, sx1: Int, sy1: Int, sx2: Int, sy2: Int, bgcolor: Color?, observer: ImageObserver?): Boolean {
    // A null image counts as drawn.
    if (img == null) return true
    // A volatile image is drawn from its snapshot, which for LuxVolatileImage is its backing
    // buffered image.
    val source = (img as? VolatileImage)?.snapshot ?: img
    // A negative size means the image is not loaded yet; false tells the caller it was not drawn.
    if (source.getWidth(observer) < 0 || source.getHeight(observer) < 0) return false
    // A region of zero width or height on either side draws nothing but counts as done.
    if (dx1 == dx2 || dy1 == dy2 || sx1 == sx2 || sy1 == sy2) return true
    // A mirrored region is cached mirrored, so the client draws it into a plain rectangle.
    val flipX = (dx2 < dx1) != (sx2 < sx1)
    // A flip is needed when exactly one side runs backwards: dx1=10, dx2=0 with sx1=0, sx2=10
    // gives flipX; when both run backwards, the two reversals cancel.
    val flipY = (dy2 < dy1) != (sy2 < sy1)
    // Both rectangles are normalized to their minimum corner and absolute size, so sx1=10, sx2=2
    // gives x 2 and width 8.
    pipe.drawImage(this, source, Rectangle(minOf(sx1, sx2), minOf(sy1, sy2), Math.abs(sx2 - sx1), Math.abs(sy2 - sy1)),
                   Rectangle(minOf(dx1, dx2), minOf(dy1, dy2), Math.abs(dx2 - dx1), Math.abs(dy2 - dy1)), bgcolor, flipX, flipY)
    return true
  }

  override fun drawImage(img: Image?, dx1: Int, dy1: Int, dx2: Int, dy2: Int, sx1: Int, sy1: Int, sx2: Int, sy2: Int, observer: ImageObserver?): Boolean =
    drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer)

  override fun drawImage(img: Image?, x: Int, y: Int, width: Int, height: Int, bgcolor: Color?, observer: ImageObserver?): Boolean {
    // A null image returns true before its height is asked for.
    val w = img?.getWidth(observer) ?: return true
    val h = img.getHeight(observer)
    if (w < 0 || h < 0) return false
    // The whole image, from 0,0 to w,h, is scaled into the width by height box at x, y.
    return drawImage(img, x, y, x + width, y + height, 0, 0, w, h, bgcolor, observer)
  }

  override fun drawImage(img: Image?, x: Int, y: Int, width: Int, height: Int, observer: ImageObserver?): Boolean = drawImage(img, x, y, width, height, null, observer)

  override fun drawImage(img: Image?, x: Int, y: Int, bgcolor: Color?, observer: ImageObserver?): Boolean {
    val w = img?.getWidth(observer) ?: return true
    val h = img.getHeight(observer)
    if (w < 0 || h < 0) return false
    // Drawn at the image's own size.
    return drawImage(img, x, y, w, h, bgcolor, observer)
  }

  override fun drawImage(img: Image?, x: Int, y: Int, observer: ImageObserver?): Boolean = drawImage(img, x, y, null, observer)

  override fun drawImage(img: Image?, xform: AffineTransform?, obs: ImageObserver?): Boolean {
    // The transform is restored in finally, so xform applies to this one image even if drawing
    // throws; saved is never modified, since each transform change makes a new object.
    val saved = state.transform
    if (xform != null) transform(xform)
    try {
      return drawImage(img, 0, 0, obs)
    }
    finally {
      state.transform = saved
    }
  }

  override fun drawImage(img: BufferedImage, op: BufferedImageOp?, x: Int, y: Int) {
    // Without a destination, filter returns a new image, which is then drawn at x, y.
    drawImage(op?.filter(img, null) ?: img, x, y, null)
  }

  override fun drawRenderedImage(img: RenderedImage, xform: AffineTransform?) {
    // A rendered image that is not a buffered image is copied into one built from its color model
    // and a copy of its data.
    val image = img as? BufferedImage
                ?: BufferedImage(img.colorModel, img.copyData(null), img.colorModel.isAlphaPremultiplied, null)
    drawImage(image, xform, null)
  }

  override fun drawRenderableImage(img: RenderableImage, xform: AffineTransform?) = drawRenderedImage(img.createDefaultRendering(), xform)

  // State
  override fun getColor(): Color = color

  /**
   * A null color is ignored; a color also becomes the paint.
   */
  override fun setColor(c: Color?) {
    if (c == null) return
    color = c
    state.paint = c
  }

  override fun getPaint(): Paint = state.paint

  /**
   * Only a Color paint updates color, so after a gradient getColor still returns the last Color
   * set.
   */
  override fun setPaint(paint: Paint?) {
    if (paint == null) return
    if (paint is Color) color = paint
    state.paint = paint
  }

  override fun getBackground(): Color = state.backgroundColor

  override fun setBackground(color: Color?) {
    if (color != null) state.backgroundColor = color
  }

  /**
   * Fails if the state has no font; create gives the first graphics a font, and copies take it
   * from their parent's state.
   */
  override fun getFont(): Font = state.font!!

  override fun setFont(font: Font?) {
    if (font != null) state.font = font
  }

  override fun getFontMetrics(f: Font): FontMetrics {
    // Metrics come from a 1x1 scratch image set to this graphics' hints, so widths follow the same
    // antialiasing and fractional-metrics hints; that graphics is disposed in finally.
    val g = scratch.createGraphics()
    try {
      g.setRenderingHints(hints)
      return g.getFontMetrics(f)
    }
    finally {
      g.dispose()
    }
  }

  override fun getComposite(): Composite = state.composite

  override fun setComposite(comp: Composite?) {
    if (comp != null) state.composite = comp
  }

  /** XOR drawing cannot be recorded; it draws as plain source-over. */
  override fun setXORMode(c1: Color?) = setPaintMode()

  /**
   * XOR mode also ends here, so both leave plain source-over composition.
   */
  override fun setPaintMode() {
    state.composite = AlphaComposite.SrcOver
  }

  override fun getStroke(): Stroke = state.stroke

  override fun setStroke(s: Stroke?) {
    if (s != null) state.stroke = s
  }

  override fun getRenderingHint(hintKey: RenderingHints.Key): Any? = hints[hintKey]

  override fun setRenderingHint(hintKey: RenderingHints.Key, hintValue: Any?) {
    // Each hint change recomputes the text fields that the state derives from the hints.
    hints[hintKey] = hintValue
    hintsChanged()
  }

  override fun setRenderingHints(hints: Map<*, *>) {
    // Setting replaces all hints; addRenderingHints then recomputes the derived fields once.
    this.hints.clear()
    addRenderingHints(hints)
  }

  override fun addRenderingHints(hints: Map<*, *>) {
    this.hints.putAll(hints)
    hintsChanged()
  }

  /**
   * A clone, so callers cannot change hints without hintsChanged running.
   */
  override fun getRenderingHints(): RenderingHints = hints.clone() as RenderingHints

  private fun hintsChanged() {
    // Fractional metrics count only when explicitly ON; OFF, DEFAULT or an absent hint all give
    // false.
    state.fractionalMetrics = hints[RenderingHints.KEY_FRACTIONALMETRICS] == RenderingHints.VALUE_FRACTIONALMETRICS_ON
    // An absent or unknown hint gives indexOf -1, raised to 0, the DEFAULT entry.
    state.textAliasing = textAntialiasingValues.indexOf(hints[RenderingHints.KEY_TEXT_ANTIALIASING]).coerceAtLeast(0)
  }

  /**
   * Built from the current transform, with DEFAULT values for hints that are not set.
   */
  override fun getFontRenderContext(): FontRenderContext =
    FontRenderContext(state.transform, hints[RenderingHints.KEY_TEXT_ANTIALIASING] ?: RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT,
                      hints[RenderingHints.KEY_FRACTIONALMETRICS] ?: RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT)

  override fun getDeviceConfiguration(): GraphicsConfiguration? = deviceConfiguration

  // Transform: each change makes a new transform, so states already queued keep theirs.
  private fun changeTransform(change: AffineTransform.() -> Unit) {
    // The change is applied after the current transform, in user space: translate(5,0) after
    // scale(2,2) moves 10 device pixels.
    state.transform = AffineTransform(state.transform).apply(change)
  }

  override fun translate(x: Int, y: Int) = changeTransform { translate(x.toDouble(), y.toDouble()) }

  override fun translate(tx: Double, ty: Double) = changeTransform { translate(tx, ty) }

  override fun rotate(theta: Double) = changeTransform { rotate(theta) }

  override fun rotate(theta: Double, x: Double, y: Double) = changeTransform { rotate(theta, x, y) }

  override fun scale(sx: Double, sy: Double) = changeTransform { scale(sx, sy) }

  override fun shear(shx: Double, shy: Double) = changeTransform { shear(shx, shy) }

  override fun transform(tx: AffineTransform) = changeTransform { concatenate(tx) }

  override fun setTransform(tx: AffineTransform) {
    // The transform passed in is copied, so the caller's later changes to it do not reach the
    // state.
    state.transform = AffineTransform(tx)
  }

  /**
   * A copy, so callers cannot change the state's transform in place.
   */
  override fun getTransform(): AffineTransform = AffineTransform(state.transform)

  // Clip: kept in device space, so that later transforms do not move it.
  private fun toDevice(s: Shape): Shape {
    val t = state.transform
    // Only translation, scaling and flips are allowed; under them a rectangle stays axis-aligned,
    // so its bounds equal the transformed shape and the clip can stay a cheap rectangle: scale 2
    // turns (1,1,3,3) into (2,2,6,6).
    val rectilinear = t.type and (AffineTransform.TYPE_GENERAL_ROTATION or AffineTransform.TYPE_QUADRANT_ROTATION or AffineTransform.TYPE_GENERAL_TRANSFORM) == 0
    return if (s is Rectangle2D && rectilinear) t.createTransformedShape(s).bounds2D else t.createTransformedShape(s)
  }

  override fun getClip(): Shape? = state.userClip?.let {
    // The device-space clip is mapped back to user space; a non-invertible transform, such as a
    // scale of 0, makes createInverse throw.
    val inverse = state.transform.createInverse()
    if (it is Rectangle2D && inverse.type and (AffineTransform.TYPE_GENERAL_ROTATION or AffineTransform.TYPE_QUADRANT_ROTATION or AffineTransform.TYPE_GENERAL_TRANSFORM) == 0)
      inverse.createTransformedShape(it).bounds2D
    else inverse.createTransformedShape(it)
  }

  /**
   * Bounds are in user space, taken from getClip.
   */
  override fun getClipBounds(): Rectangle? = clip?.bounds

  override fun setClip(x: Int, y: Int, width: Int, height: Int) = setClip(Rectangle(x, y, width, height))

  override fun setClip(clip: Shape?) {
    // Null clears the clip; any other shape replaces it in device space.
    state.userClip = clip?.let { toDevice(it) }
  }

  override fun clipRect(x: Int, y: Int, width: Int, height: Int) = clip(Rectangle(x, y, width, height))

  override fun clip(s: Shape?) {
    // Intersecting with null clears the clip.
    if (s == null) {
      state.userClip = null
      return
    }
    val added = toDevice(s)
    val current = state.userClip
    state.userClip = when {
      current == null -> added
      // Two rectangles intersect as rectangles, (0,0,10,10) and (5,5,10,10) giving (5,5,5,5); any
      // other pair goes through Area.
      current is Rectangle2D && added is Rectangle2D -> current.createIntersection(added)
      else -> Area(current).apply { intersect(Area(added)) }
    }
  }

  override fun hit(rect: Rectangle, s: Shape, onStroke: Boolean): Boolean {
    // On the stroke, the test uses the outline the current stroke would draw; the shape is moved
    // to device space, where rect is compared.
    val shape = toDevice(if (onStroke) state.stroke.createStrokedShape(s) else s)
    // With no clip, the null comparison counts as inside, so only the shape decides.
    return state.userClip?.intersects(rect) != false && shape.intersects(rect)
  }
}

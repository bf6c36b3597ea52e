package com.jetbrains.rdserver.lux

import com.jetbrains.rd.ide.model.LxAbstractComponent
import com.jetbrains.rd.ide.model.LxClearStateCommand
import com.jetbrains.rd.ide.model.LxClipStateChange
import com.jetbrains.rd.ide.model.LxDrawImageCommand
import com.jetbrains.rd.ide.model.LxDrawOperation
import com.jetbrains.rd.ide.model.LxDrawStringCommand
import com.jetbrains.rd.ide.model.LxImage
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxKeyEventType
import com.jetbrains.rd.ide.model.LxMouseEvent
import com.jetbrains.rd.ide.model.LxMouseEventType
import com.jetbrains.rd.ide.model.LxRectShape
import com.jetbrains.rd.ide.model.LxTransformStateChange
import com.jetbrains.rd.ide.model.LxWindowEvent
import com.jetbrains.rd.ide.model.LxWindowEventType
import com.jetbrains.rd.ide.model.getLuxModel
import com.jetbrains.rd.platform.codeWithMe.lux.fromLx
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.ide.Controller
import java.awt.Component
import java.awt.Shape
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.awt.geom.AffineTransform
import java.awt.geom.Rectangle2D
import java.awt.image.BufferedImage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.SwingUtilities

/**
 * The controller's client as it draws what the host shows on it through lux: each component by id, the text drawn in it,
 * and the picture the images drawn in it make, from the images the host sent into the client's image cache.
 */
class LuxScreen : AutoCloseable {
  private val lifetime = LifetimeDefinition()
  /**
   * Keyed by lux id. An entry is removed only while it still maps to the component that ended, so
   * a newer component under the same id stays.
   */
  private val components = ConcurrentHashMap<Int, LxAbstractComponent>()
  private val texts = ConcurrentHashMap<LxAbstractComponent, MutableList<String>>()
  private val images = ConcurrentHashMap<Int, BufferedImage>()
  private val pictures = ConcurrentHashMap<LxAbstractComponent, Picture>()

  init {
    Controller.connection.act {
      val model = it.getLuxModel()
      // Dropped images are forgotten, so later draws of them find no pixels and are skipped.
      model.cleanImagesFromCache.advise(lifetime) { ids -> ids.forEach(images::remove) }
      model.components.view(lifetime) { shown, id, component ->
        val drawn = CopyOnWriteArrayList<String>().also { texts[component] = it }
        val picture = Picture().also { pictures[component] = it }
        components[id] = component
        // Advised for the component's own lifetime, so drawing stops being recorded once the
        // client removes it.
        component.graphics.drawOperations.advise(shown) { ops ->
          ops.mapNotNullTo(drawn) { (it.command as? LxDrawStringCommand)?.text }
          picture.draw(ops)
        }
        // The two-argument remove leaves a newer component registered under the same id.
        shown.onTermination { components.remove(id, component) }
      }
    }
  }

  /** The images drawn in a component, each where the transform and clip of its operation put it. */
  private inner class Picture {
    /**
     * Volatile because it is replaced on the protocol thread and read by the test thread in
     * shows(). It starts at 1x1 and only grows.
     */
    @Volatile var image = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)
    private var transform = AffineTransform()
    private var clip: Shape? = null

    fun draw(operations: List<LxDrawOperation>) = operations.forEach { op ->
      if (op.command is LxClearStateCommand) {
        transform = AffineTransform()
        clip = null
      }
      // Changes apply in order, so the last one wins. A clip that is not a rectangle becomes null,
      // which leaves drawing unclipped.
      for (change in op.stateChanges) when (change) {
        is LxTransformStateChange -> transform = change.transform.fromLx()
        // Swing draws its buffers into a window with rectangular clips.
        is LxClipStateChange -> clip = (change.clip as? LxRectShape)?.run { Rectangle2D.Double(x, y, width, height) }
      }
      val command = op.command as? LxDrawImageCommand ?: return@forEach
      // Skipped when the image was never sent with pixels or has since been dropped.
      val pixels = cached(command.image) ?: return@forEach
      val destination = command.destination.fromLx()
      // For example, a 10x10 destination at 0,0 under a translation of 5,5 covers bounds up to
      // 15,15.
      val area = transform.createTransformedShape(destination).bounds
      if (area.maxX > image.width || area.maxY > image.height) {
        // Grows to the larger of each side, copying the old picture at the origin. For example,
        // 1x1 becomes 15x15.
        image = BufferedImage(maxOf(area.maxX.toInt(), image.width), maxOf(area.maxY.toInt(), image.height), BufferedImage.TYPE_INT_ARGB)
          .also { it.createGraphics().apply { drawImage(image, 0, 0, null) }.dispose() }
      }
      val g = image.createGraphics()
      try {
        // The clip is set while the graphics still has the identity transform, so it stays in
        // window coordinates.
        g.clip = clip
        g.transform(transform)
        g.drawImage(pixels, destination.x, destination.y, destination.width, destination.height, null)
      }
      finally {
        g.dispose()
      }
    }
  }

  /** The image the host sends with its pixels the first time, kept until the host drops it. */
  private fun cached(image: LxImage): BufferedImage? {
    // Pixels come only with the first send of an image. Later draws name it by id alone.
    image.pixels?.let { images[image.id] = BufferedImage(it.width, it.height, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, it.width, it.height, it.argb, 0, it.width) } }
    // Null if the image never arrived or was cleaned.
    return images[image.id]
  }

  /**
   * Waits until the client has the component.
   */
  fun component(id: Int): LxAbstractComponent = waitFor("component $id on the client") { components[id] }

  fun find(what: String, predicate: (LxAbstractComponent) -> Boolean): LxAbstractComponent =
    waitFor("$what on the client") { components.values.firstOrNull(predicate) }

  /** The client shows [component], as it shows its view, and asks for its picture. */
  fun show(component: LxAbstractComponent) = Controller.connection.act {
    component.visible.set(true)
    // Sync, so the repaint request has reached the client before this returns.
    component.requestRepaint.sync(Unit)
  }

  /** Waits until [texts] have been drawn in [component]. */
  fun drawn(component: LxAbstractComponent, vararg texts: String) =
    waitFor("${texts.toList()} drawn") { this.texts[component]?.takeIf { it.containsAll(texts.toList()) } }

  /** Waits until the client's picture of [window] shows the inside of [target], a host component drawn in it, as the host paints it. */
  fun shows(window: LxAbstractComponent, target: JComponent) = waitFor("${target.javaClass.simpleName} drawn on the client as on the host") {
    val (area, expected) = TestHost.onEdt {
      // The inner area leaves out the component's border.
      val inside = SwingUtilities.calculateInnerArea(target, null)
      val painted = BufferedImage(target.width, target.height, BufferedImage.TYPE_INT_RGB)
      painted.createGraphics().apply { target.paint(this) }.dispose()
      // Converted to window coordinates, since the picture is of the whole window.
      SwingUtilities.convertRectangle(target, inside, SwingUtilities.getWindowAncestor(target)) to
        painted.getRGB(inside.x, inside.y, inside.width, inside.height, null, 0, inside.width)
    }
    val picture = pictures[window]!!.image
    // Keeps waiting while the picture is still smaller than the area or does not yet match pixel
    // for pixel.
    picture.takeIf { area.maxX <= it.width && area.maxY <= it.height }
      ?.getRGB(area.x, area.y, area.width, area.height, null, 0, area.width)?.takeIf { it.contentEquals(expected) }
  }

  /** The client's window gets the focus. */
  fun focus(window: LxAbstractComponent) = Controller.connection.act { window.events.fire(LxWindowEvent(LxWindowEventType.GainedFocus, null)) }

  /** A click of the client in the middle of [target], a host component drawn in [window]. */
  fun click(window: LxAbstractComponent, target: Component) {
    val point = TestHost.onEdt { SwingUtilities.convertPoint(target, target.width / 2, target.height / 2, SwingUtilities.getWindowAncestor(target)) }
    // One timestamp serves the press, release and click, so they make up one click.
    val time = System.currentTimeMillis()
    Controller.connection.act {
      for (type in listOf(LxMouseEventType.Pressed, LxMouseEventType.Released, LxMouseEventType.Clicked)) {
        // Only the press carries the button-down mask.
        val buttons = if (type == LxMouseEventType.Pressed) InputEvent.BUTTON1_DOWN_MASK else 0
        window.events.fire(LxMouseEvent(type, point.x, point.y, buttons, time, MouseEvent.BUTTON1, 1))
      }
    }
  }

  fun type(window: LxAbstractComponent, text: String) = Controller.connection.act {
    // Sends typed events only, with no key press or release.
    for (c in text) window.events.fire(LxKeyEvent(LxKeyEventType.Typed, 0, System.currentTimeMillis(), 0, c, 0))
  }

  override fun close() {
    // Ends every subscription made in init, including each component's advise.
    lifetime.terminate()
  }
}

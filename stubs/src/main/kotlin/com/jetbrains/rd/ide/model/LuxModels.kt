// Stand-in for the generated protocol models: windows and components drawn by the client from the host's drawing commands (direct transfer).
package com.jetbrains.rd.ide.model

import com.jetbrains.codeWithMe.model.RemoteGraphicsConfigurationModel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal

enum class LuxLayoutSource { Backend, Frontend }

// Geometry and drawing state as AWT has them.
data class LxPoint(val x: Double, val y: Double)
data class LxSize(val width: Int, val height: Int)
data class LxRect(val x: Int, val y: Int, val width: Int, val height: Int)
data class LxTransform(val m00: Double, val m10: Double, val m01: Double, val m11: Double, val m02: Double, val m12: Double)
data class LxComposite(val rule: Int, val alpha: Float)
class LxStroke(val width: Float, val cap: Int, val join: Int, val miterLimit: Float, val dash: FloatArray?, val dashPhase: Float)
data class LxFont(val name: String, val style: Int, val size: Float)
data class LxCursor(val type: Int, val name: String?)

abstract class LxShape
data class LxRectShape(val x: Double, val y: Double, val width: Double, val height: Double) : LxShape()
/** Any other shape as its outline: the segment kinds of java.awt.geom.PathIterator, each with its points' coordinates. */
data class LxPathShape(val windingRule: Int, val segmentTypes: List<Int>, val coordinates: List<Double>) : LxShape()

/** An image in the client's image cache, by its id there; the first time the host sends an image, it comes with its [pixels]. */
data class LxImage(val id: Int, val pixels: LxImagePixels?)
/** An image's ARGB pixels, row by row. */
class LxImagePixels(val width: Int, val height: Int, val argb: IntArray)

abstract class LxPaint
data class LxColorPaint(val color: RdColor) : LxPaint()
data class LxGradientPaint(val color1: RdColor, val color2: RdColor, val point1: LxPoint, val point2: LxPoint, val isCyclic: Boolean) : LxPaint()
class LxLinearGradientPaint(
  val start: LxPoint, val end: LxPoint, val colors: Array<RdColor>, val fractions: FloatArray, val transform: LxTransform,
  val cycleMethod: Int, val colorSpace: Int,
) : LxPaint()
class LxRadialGradientPaint(
  val center: LxPoint, val focus: LxPoint, val radius: Float, val colors: Array<RdColor>, val fractions: FloatArray, val transform: LxTransform,
  val cycleMethod: Int, val colorSpace: Int,
) : LxPaint()
data class LxTexturePaint(val image: LxImage, val anchor: LxRectShape) : LxPaint()

/** A change of the graphics state since the previous draw operation. */
abstract class LxStateChange
data class LxBackgroundColorStateChange(val color: RdColor?) : LxStateChange()
data class LxTransformStateChange(val transform: LxTransform) : LxStateChange()
data class LxClipStateChange(val clip: LxShape?) : LxStateChange()
data class LxCompositeStateChange(val composite: LxComposite) : LxStateChange()
data class LxStrokeStateChange(val stroke: LxStroke) : LxStateChange()
data class LxPaintStateChange(val paint: LxPaint) : LxStateChange()
data class LxFontStateChange(val font: LxFont) : LxStateChange()
data class LxAliasingStateChange(val fractionalMetrics: Boolean, val textAliasing: Int) : LxStateChange()

abstract class LxDrawCommand
class LxClearStateCommand : LxDrawCommand()
/** Shapes are in user space: the transform of the state places them. */
data class LxDrawShapeCommand(val shape: LxShape) : LxDrawCommand()
data class LxFillShapeCommand(val shape: LxShape) : LxDrawCommand()
/** Text from its baseline point, in the font and paint of the state. */
data class LxDrawStringCommand(val text: String, val x: Double, val y: Double) : LxDrawCommand()
/** A cached image, scaled into [destination]. */
data class LxDrawImageCommand(val image: LxImage, val destination: LxRect) : LxDrawCommand()
data class LxCopyAreaCommand(val area: LxRect, val dx: Int, val dy: Int) : LxDrawCommand()
/** Fills the area with the background color of the state. */
data class LxClearRectCommand(val area: LxRect) : LxDrawCommand()

data class LxDrawOperation(val command: LxDrawCommand, val stateChanges: List<LxStateChange>)

class LxGraphics : RdBindableBase() {
  val drawOperations: RdSignal<List<LxDrawOperation>> = bindableChild("drawOperations", RdSignal())
}

/** Input of the client, sent to a component. */
abstract class LxEvent
/** A mouse event at a point of the window, with the modifiers (extended masks) of java.awt.event.InputEvent. */
abstract class LxMouseEventBase(val x: Int, val y: Int, val modifiers: Int, val time: Long) : LxEvent()
enum class LxMouseEventType { Pressed, Released, Clicked, Moved, Dragged, Entered, Exited }
class LxMouseEvent(val type: LxMouseEventType, x: Int, y: Int, modifiers: Int, time: Long, val button: Int, val clickCount: Int) :
  LxMouseEventBase(x, y, modifiers, time)
class LxMouseWheelEvent(x: Int, y: Int, modifiers: Int, time: Long, val scrollAmount: Int, val preciseWheelRotation: Double) :
  LxMouseEventBase(x, y, modifiers, time)
enum class LxKeyEventType { Typed, Pressed, Released }
class LxKeyEvent(val type: LxKeyEventType, val modifiers: Int, val time: Long, val keyCode: Int, val keyChar: Char, val keyLocation: Int) : LxEvent()
/** Text an input method composes: its first [committedCharacterCount] characters are committed. */
class LxInputMethodEvent(val selectPreviousCharacter: Boolean, val text: String, val committedCharacterCount: Int, val caretPosition: Int?) : LxEvent()
enum class LxWindowEventType { Activated, Deactivated, GainedFocus, LostFocus, Closing }
class LxWindowEvent(val type: LxWindowEventType, val opposite: LxWindowRef?) : LxEvent()

/** A window as a reference: the IDE frame, a window the client does not draw, a drawn window, a popup. */
abstract class LxWindowRef
class LxIdeFrameRef : LxWindowRef()
class LxNonLuxWindowRef : LxWindowRef()
data class LxLuxWindowRef(val id: Int) : LxWindowRef()
data class LxPopupWindowRef(val id: Int) : LxWindowRef()

enum class LxRobotEventType { PressMouse, MoveMouse, ReleaseMouse, RotateWheel }
/** A mouse action of a host robot, done by the client: [point] (on the screen) where the mouse moves, [amount] of a wheel turn. */
data class LxRobotEvent(val type: LxRobotEventType, val buttons: Int, val point: LxPoint?, val amount: Int)

abstract class LxRoundedCornerParam
data class LxRoundedCornerParamString(val value: String) : LxRoundedCornerParam()
data class LxRoundedCornerParamInt(val value: Int) : LxRoundedCornerParam()
data class LxRoundedCornerParamFloat(val value: Float) : LxRoundedCornerParam()
data class LxRoundedCornerParamColor(val value: RdColor) : LxRoundedCornerParam()

data class LxLocalComponentId(val id: Int)

/** A component the client shows itself inside a drawn component. */
abstract class LxLocalComponent : RdBindableBase() {
  val bounds: RdOptionalProperty<LxRect> = bindableChild("bounds", RdOptionalProperty())
  val visible: RdProperty<Boolean> = bindableChild("visible", RdProperty(false))
}

/** A control of the UI models shown locally. */
class LxLocalBeControl(val control: BeControl) : LxLocalComponent()

/** Where a component comes from, for diagnostics. */
abstract class LxComponentInfo
data class LxPanelInfo(val hierarchy: List<String>, val creationStackTrace: String?, val componentType: String) : LxComponentInfo()
data class LxWindowInfo(val creationStackTrace: String?, val componentType: String) : LxComponentInfo()
data class LxFrameInfo(val isIdeFrame: Boolean, val projectId: RdProjectId?, val creationStackTrace: String?, val componentType: String) : LxComponentInfo()
data class LxDialogInfo(val creationStackTrace: String?, val componentType: String) : LxComponentInfo()

/** A component drawn by the client from its graphics' draw operations. */
abstract class LxAbstractComponent(val layoutSource: LuxLayoutSource, val info: LxComponentInfo?) : RdBindableBase() {
  val graphics: LxGraphics = bindableChild("graphics", LxGraphics())
  val visible: RdOptionalProperty<Boolean> = bindableChild("visible", RdOptionalProperty())
  val position: RdOptionalProperty<LxPoint> = bindableChild("position", RdOptionalProperty())
  val size: RdOptionalProperty<LxSize> = bindableChild("size", RdOptionalProperty())
  val preferredSize: RdOptionalProperty<LxSize> = bindableChild("preferredSize", RdOptionalProperty())
  val minimumSize: RdOptionalProperty<LxSize> = bindableChild("minimumSize", RdOptionalProperty())
  val maximumSize: RdOptionalProperty<LxSize> = bindableChild("maximumSize", RdOptionalProperty())
  val cursor: RdOptionalProperty<LxCursor> = bindableChild("cursor", RdOptionalProperty())
  val inputLocation: RdProperty<LxRect?> = bindableChild("inputLocation", RdProperty(null))
  val events: RdSignal<LxEvent> = bindableChild("events", RdSignal())
  val unprocessedKeyEvents: RdSignal<LxKeyEvent> = bindableChild("unprocessedKeyEvents", RdSignal())
  val requestRepaint: RdCall<Unit, Unit> = bindableChild("requestRepaint", RdCall())
  val localComponents: RdMap<LxLocalComponentId, LxLocalComponent> = bindableChild("localComponents", RdMap())
  /** The client's screen the component is on. */
  val graphicsConfiguration: RdOptionalProperty<RemoteGraphicsConfigurationModel> = bindableChild("graphicsConfiguration", RdOptionalProperty())
}

open class LxPanel(layoutSource: LuxLayoutSource, val focusableOnFrontend: Boolean, info: LxComponentInfo?) : LxAbstractComponent(layoutSource, info)

/**
 * [visible] tells that the window is made to be shown (its peer is made as it shows); the `visible` property starts unset
 * and follows the window's visibility as the host and the client change it.
 */
@Suppress("UNUSED_PARAMETER")
open class LxWindow(
  val parent: LxWindowRef?,
  val isTrackedPopup: Boolean,
  val isPopup: Boolean,
  val isUnconstrainedPopupPositioning: Boolean,
  val roundedCornerParams: List<LxRoundedCornerParam>,
  layoutSource: LuxLayoutSource,
  visible: Boolean,
  info: LxComponentInfo?,
) : LxPanel(layoutSource, true, info) {
  val focusableWindowState: RdProperty<Boolean> = bindableChild("focusableWindowState", RdProperty(true))
}

open class LxFrame(
  parent: LxWindowRef?,
  val allowInputMethods: Boolean,
  val alwaysOnTop: Boolean,
  val autoRequestFocus: Boolean,
  roundedCornerParams: List<LxRoundedCornerParam>,
  layoutSource: LuxLayoutSource,
  visible: Boolean,
  info: LxComponentInfo?,
) : LxWindow(parent, false, false, false, roundedCornerParams, layoutSource, visible, info) {
  val title: RdOptionalProperty<String> = bindableChild("title", RdOptionalProperty())
  val resizable: RdOptionalProperty<Boolean> = bindableChild("resizable", RdOptionalProperty())
}

class LxDialog(
  val modality: Boolean,
  val isUndecorated: Boolean,
  parent: LxWindowRef?,
  allowInputMethods: Boolean,
  autoRequestFocus: Boolean,
  val minimumSizeEnabled: Boolean,
  roundedCornerParams: List<LxRoundedCornerParam>,
  layoutSource: LuxLayoutSource,
  visible: Boolean,
  info: LxComponentInfo?,
) : LxFrame(parent, allowInputMethods, false, autoRequestFocus, roundedCornerParams, layoutSource, visible, info)

class LuxModel : RdExtBase() {
  val components: RdMap<Int, LxAbstractComponent> = bindableChild("components", RdMap())
  val showMainWindow: RdSignal<Boolean> = bindableChild("showMainWindow", RdSignal())
  val cleanImagesFromCache: RdSignal<List<Int>> = bindableChild("cleanImagesFromCache", RdSignal())
  val robotEvents: RdSignal<LxRobotEvent> = bindableChild("robotEvents", RdSignal())
}

fun IProtocol.getLuxModel(): LuxModel = getOrCreateExtension(LuxModel::class) { LuxModel() }

// Stand-in for the generated protocol models: ids, positions and host-rendered views used by the UI controls.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.impl.RdList
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.ShortcutModel
import kotlin.reflect.KClass

/** Identifies a component of the host's UI that a client refers to. */
abstract class ComponentId

data class UIElementId(val id: String)

enum class BePosition { TOP, BOTTOM, LEFT, RIGHT }

data class BePoint(val x: Int, val y: Int)

data class BeContextIdTimestampModel(val contextId: Int, val point: BePoint?) {
  companion object : IMarshaller<BeContextIdTimestampModel> {
    override val _type: KClass<*> get() = BeContextIdTimestampModel::class

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): BeContextIdTimestampModel =
      BeContextIdTimestampModel(buffer.readInt(), buffer.readNullable { BePoint(buffer.readInt(), buffer.readInt()) })

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: BeContextIdTimestampModel) {
      buffer.writeInt(value.contextId)
      buffer.writeNullable(value.point) {
        buffer.writeInt(it.x)
        buffer.writeInt(it.y)
      }
    }
  }
}

/** Wraps a control so that the client applies its behaviours (keys, focus) to it. */
class BeBehaviorControl(val content: BeControl) : BeControl() {
  val behaviors = bindableChild("behaviors", RdList<BeBehavior>())
}

/** Something the client reports about a wrapped control; [consume] keeps the client from handling it further. */
abstract class BeBehavior : RdBindableBase() {
  val invoked = bindableChild("invoked", RdSignal<Unit>())
}

class BeShortcutBehavior(val shortcuts: List<ShortcutModel>, val consume: Boolean) : BeBehavior()

class BeDoubleClickBehavior(val consume: Boolean) : BeBehavior()

/** The client asks for the control's context menu at a point of the control. */
class BePopupMenuBehavior : BeBehavior() {
  val requested = bindableChild("requested", RdSignal<BePoint>())
}

/** A host component the client shows as pixels, by its id in the host's component registry. */
open class BeneluxView(val luxId: Int) : BeControl()

class BeneluxDebugToolwindowView(val projectId: RdProjectId, luxId: Int) : BeneluxView(luxId)

/** A place in the client's UI that the client fills with its own component for [placeId]. */
class BeSplitComponentControl(val placeId: String, val modelUid: String, val projectId: RdProjectId) : BeControl()

// Stand-in for the generated protocol models: ids, positions and host-rendered views used by the UI controls.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.ide.model.RdProjectId
import kotlin.reflect.KClass

/** Identifies a component of the host's UI that a client refers to. */
abstract class ComponentId

data class UIElementId(val id: String)

enum class BePosition { TOP }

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
class BeBehaviorControl(val content: BeControl) : BeControl()

/** A host component the client shows as pixels, by its id in the host's component registry. */
open class BeneluxView(val luxId: Int) : BeControl()

class BeneluxDebugToolwindowView(val projectId: RdProjectId, luxId: Int) : BeneluxView(luxId)

/** A place in the client's UI that the client fills with its own component for [placeId]. */
class BeSplitComponentControl(val placeId: String, val modelUid: String, val projectId: RdProjectId) : BeControl()

// Stand-in for the generated protocol models: ports the host forwards or exposes to a client, and port suggestions.
package com.jetbrains.codeWithMe.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdList
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSet
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.ide.model.RdProjectId
import java.util.UUID
import kotlin.reflect.KClass

data class RdPortId(val hostPortNumber: Int, val uuid: UUID)

data class PortIdTimestampModel(val portId: RdPortId) {
  companion object : IMarshaller<PortIdTimestampModel> {
    override val _type: KClass<*> get() = PortIdTimestampModel::class

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): PortIdTimestampModel =
      PortIdTimestampModel(RdPortId(buffer.readInt(), UUID(buffer.readLong(), buffer.readLong())))

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: PortIdTimestampModel) {
      buffer.writeInt(value.portId.hostPortNumber)
      buffer.writeLong(value.portId.uuid.mostSignificantBits)
      buffer.writeLong(value.portId.uuid.leastSignificantBits)
    }
  }
}

enum class SocketState { NOT_INITIALIZED, LISTENING, FAILED }

data class RdSocketAddress(val networkInterface: String, val port: Int)

data class RdPortState(val socketState: SocketState, val socketAddress: RdSocketAddress?, val failedReason: String?)

enum class RdPortType { TCP, NON_USER_TCP }

enum class RdPortDirectionType { DIRECT, REVERSED }

/** How the client picks its local port for a forwarded one. */
enum class RdPortAllocationStrategy { PREFERRED, ANY_FREE }

class RdForwardedPort(
  val id: RdPortId,
  val portType: RdPortType,
  val directionType: RdPortDirectionType,
  val targetPortNumber: Int,
  val strategy: RdPortAllocationStrategy,
  val labels: Array<String>,
  val targetSocketAddress: RdSocketAddress,
) : RdBindableBase() {
  val rdPortState = bindableChild("rdPortState", RdOptionalProperty<RdPortState>())
}

class RdExposedPort(val id: RdPortId, val targetPortNumber: Int) : RdBindableBase() {
  val exposedUrl = bindableChild("exposedUrl", RdProperty<String?>(null))
}

class PortForwardingModel : RdExtBase() {
  val enabled = bindableChild("enabled", RdProperty(false))
  val allowPersistReversePorts = bindableChild("allowPersistReversePorts", RdOptionalProperty<Boolean>())
  val ports = bindableChild("ports", RdSet<RdForwardedPort>())
  val exposedPorts = bindableChild("exposedPorts", RdSet<RdExposedPort>())
  val askReverseForwardingConfirmation = bindableChild("askReverseForwardingConfirmation", RdCall<Int, Boolean>())
}

@get:JvmName("portForwardingModelProperty")
val IProtocol.portForwardingModel: PortForwardingModel get() = getPortForwardingModel()

fun IProtocol.getPortForwardingModel(): PortForwardingModel = getOrCreateExtension(PortForwardingModel::class) { PortForwardingModel() }

class ForwardedRdPortInfo(val id: RdPortId) : RdBindableBase() {
  val clientPort = bindableChild("clientPort", RdOptionalProperty<Int>())
}

class ExposedRdPortInfo(val id: RdPortId) : RdBindableBase() {
  val exposedUrl = bindableChild("exposedUrl", RdOptionalProperty<String>())
}

/** A port a process started listening on, offered to the client for forwarding. */
class PortForwardingSuggestion(val suggestionId: UUID, val suggestedHostPort: Int) : RdBindableBase() {
  val forwardedPort = bindableChild("forwardedPort", RdProperty<ForwardedRdPortInfo?>(null))
  val exposedPorts = bindableChild("exposedPorts", RdList<ExposedRdPortInfo>())
  val generateHttpScratch = bindableChild("generateHttpScratch", RdSignal<Unit>())
}

/** The port suggestions of one run or debug session, by host port. */
class SessionPortForwarding : RdBindableBase() {
  val availablePorts = bindableChild("availablePorts", RdMap<Int, PortForwardingSuggestion>())
  val sessionEnded = bindableChild("sessionEnded", RdSignal<Unit>())
}

/** The panel above a run console that lists the console's port suggestions. */
class BePortForwardingPanel(val projectId: RdProjectId, val consoleId: Int) : BeControl()

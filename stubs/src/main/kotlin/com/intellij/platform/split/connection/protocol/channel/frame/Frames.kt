// Stand-in for the split-connection library: the system frames a transport carries, and their bytes.
package com.intellij.platform.split.connection.protocol.channel.frame

import com.intellij.platform.split.connection.protocol.WireConnectStatus
import java.io.DataInputStream
import java.io.DataOutputStream

sealed class SystemFrame

data class TransportIndexFrame(val transportIndex: Int) : SystemFrame()

data class TransportAcceptanceFrame(val accepted: Boolean) : SystemFrame()

/** Whether the client still holds a wire that a new transport could carry on. */
data class WireHeldFrame(val held: Boolean) : SystemFrame()

/** A wire status for the peer, with its message and data (the join pin, for [WireConnectStatus.JOIN_PIN]). */
class WireStatusFrame(val status: WireConnectStatus, val message: String, val data: ByteArray = ByteArray(0)) : SystemFrame() {
  override fun toString(): String = "WireStatusFrame($status, $message)"
}

object FrameFactory {
  fun createTransportAcceptanceFrame(accepted: Boolean): SystemFrame = TransportAcceptanceFrame(accepted)

  fun createTransportIndexFrame(transportIndex: Int): SystemFrame = TransportIndexFrame(transportIndex)

  fun write(output: DataOutputStream, frame: SystemFrame) {
    when (frame) {
      is TransportIndexFrame -> output.apply { writeByte(1); writeInt(frame.transportIndex) }
      is TransportAcceptanceFrame -> output.apply { writeByte(2); writeBoolean(frame.accepted) }
      is WireHeldFrame -> output.apply { writeByte(3); writeBoolean(frame.held) }
      is WireStatusFrame -> output.apply {
        writeByte(4)
        writeInt(frame.status.ordinal)
        writeUTF(frame.message)
        writeInt(frame.data.size)
        write(frame.data)
      }
    }
    output.flush()
  }

  /** Blocks until a whole frame has arrived. */
  fun read(input: DataInputStream): SystemFrame = when (val type = input.readByte().toInt()) {
    1 -> TransportIndexFrame(input.readInt())
    2 -> TransportAcceptanceFrame(input.readBoolean())
    3 -> WireHeldFrame(input.readBoolean())
    4 -> WireStatusFrame(WireConnectStatus.entries[input.readInt()], input.readUTF(), ByteArray(input.readInt()).also { input.readFully(it) })
    else -> error("Unknown system frame type $type")
  }
}

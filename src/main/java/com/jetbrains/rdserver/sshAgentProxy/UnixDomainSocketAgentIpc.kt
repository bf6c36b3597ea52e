/*
 * Serves an SSH agent endpoint over a Unix domain socket file. open binds a server channel to the
 * path, and accept waits for one client and wraps its channel in streams. On each accept the code
 * asks the OS for the connecting process's PID through getsockopt on the raw descriptor. It stores
 * the derived process info, which requesterProcessInfo reports until the next accept. close shuts
 * the server channel, and cleanup deletes the socket file.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.SystemInfo
import com.jetbrains.codeWithMe.model.SshRequesterProcessInfo
import com.jetbrains.rdserver.portForwarding.utils.ProcessInfoUtil
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.ptr.IntByReference
import java.io.FileDescriptor
import java.io.InputStream
import java.io.OutputStream
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

class UnixDomainSocketAgentIpc(private val socketFile: Path) : SshAgentIpc() {
  override val key: String = socketFile.toAbsolutePath().toString()

  /**
   * Created on first access, so the first call to open, isOpen or close opens the channel.
   */
  private val socket: ServerSocketChannel by lazy {
    ServerSocketChannel.open(StandardProtocolFamily.UNIX)
  }
  /**
   * Info for the most recently accepted client. Every accept replaces it, and it is reset to
   * missingProcessInfo when the lookup fails.
   */
  private var requestorProcessValue: SshRequesterProcessInfo = missingProcessInfo

  /**
   * JNA lays out fields in this declared order, which must match the peer credential struct that
   * getsockopt fills on Linux.
   */
  @Structure.FieldOrder("pid", "uid", "gid")
  class Ucred : Structure() {
    @JvmField var pid: Int = 0
    @JvmField var uid: Int = 0
    @JvmField var gid: Int = 0
  }

  @Suppress("FunctionName")
  private interface CLib : Library {
    fun getsockopt(socket: Int, level: Int, optname: Int, optval: Pointer, optlen: IntByReference): Int

    companion object {
      /**
       * Binds to the platform C library once, when the companion is first used.
       */
      val INSTANCE: CLib = Native.load(Platform.C_LIBRARY_NAME, CLib::class.java)
    }
  }

  override fun open() {
    val address = UnixDomainSocketAddress.of(socketFile)
    logger<UnixDomainSocketAgentIpc>().info("Binding unix socket to address $address")
    socket.bind(address)
  }

  override val isOpen: Boolean get() {
    return socket.isOpen
  }

  override fun accept(): Streams {
    val acceptedChannel = socket.accept()
    // Any failure here falls back to missingProcessInfo, so the client is still served without
    // process info.
    requestorProcessValue = try {
      calcRequesterProcessInfo(getRequesterPid(acceptedChannel!!).toLong())
    }
    catch (t: Throwable) {
      logger<UnixDomainSocketAgentIpc>().warn("Failed to get the SSH requester process info", t)
      missingProcessInfo
    }

    return object : Streams {
      override val inputStream: InputStream = Channels.newInputStream(acceptedChannel)
      override val outputStream: OutputStream = Channels.newOutputStream(acceptedChannel)
      override fun close() = acceptedChannel.close()
    }
  }

  override val requesterProcessInfo: SshRequesterProcessInfo get() {
    return requestorProcessValue
  }

  override fun isSshProcess(process: ProcessInfoUtil.ProcessInfo): Boolean {
    // Matches any executable path ending in "ssh", such as "/usr/bin/ssh". A null executable
    // yields false.
    return process.executable?.endsWith("ssh") ?: false
  }

  // Do not throw on failure.
  @Suppress("UNCHECKED_CAST")
  private fun getRequesterPid(acceptedChannel: SocketChannel): Int {
    try {
      // Reads the channel implementation's "fd" property reflectively to reach its FileDescriptor.
      // The int inside that is then read the same way, because getsockopt needs the raw descriptor
      // number.
      val fdField = acceptedChannel::class.memberProperties.firstOrNull { it.name == "fd" } as? KProperty1<Any, *>
      fdField?.isAccessible = true
      val fieldValue = fdField?.get(acceptedChannel)
      if (fieldValue !is FileDescriptor) {
        throw IllegalStateException("Failed to get the fd field")
      }
      val realFdField = fieldValue::class.memberProperties.firstOrNull { it.name == "fd" } as? KProperty1<Any, *>
      realFdField?.isAccessible = true
      val realFdFieldValue = realFdField?.get(fieldValue) as? Int
                             ?: throw IllegalStateException("Failed to get the fd field")

      if (SystemInfo.isLinux) {
        val SOL_SOCKET = 1
        val SO_PEERCRED = 17
        val ucred = Ucred()
        val len = IntByReference(ucred.size())
        // SO_PEERCRED fills the struct's memory with the peer's pid, uid and gid.
        val res = CLib.INSTANCE.getsockopt(realFdFieldValue, SOL_SOCKET, SO_PEERCRED, ucred.pointer, len)
        if (res != 0) {
          throw IllegalStateException("getsockopt failed")
        }
        // Copies the native memory into the Kotlin fields; without this, pid would stay 0.
        ucred.read()
        return ucred.pid
      }
      else if (SystemInfo.isMac) {
        val SOL_LOCAL = 0
        val LOCAL_PEERPID = 0x002
        val pid = IntByReference()
        val len = IntByReference(8)
        // On macOS, LOCAL_PEERPID writes the peer's PID directly into the int.
        val res = CLib.INSTANCE.getsockopt(realFdFieldValue, SOL_LOCAL, LOCAL_PEERPID, pid.pointer, len)
        if (res != 0) {
          throw IllegalStateException("getsockopt failed")
        }
        return pid.value
      }
      // Any other OS throws, which the catch below turns into -1.
      throw IllegalStateException("Unsupported OS: ${SystemInfo.OS_NAME}")
    }
    catch (t: Throwable) {
      logger<UnixDomainSocketAgentIpc>().warn("Failed to get requester PID", t)
      return -1
    }
  }

  override fun close() {
    socket.close()
  }

  override fun cleanup() {
    // The socket file stays on disk after close, and binding to an existing path fails, so it must
    // be removed before the path is reused.
    Files.deleteIfExists(socketFile)
  }
}

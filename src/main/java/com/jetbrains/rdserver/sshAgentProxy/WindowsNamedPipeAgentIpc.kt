/*
 * Serves an SSH agent over a single-instance Windows named pipe through JNA calls into kernel32.
 * The thread that calls open owns the server end and then accepts one client at a time. Each
 * accept hands back stream wrappers whose close disconnects the client, which returns the pipe to
 * Open for the next accept. A lock-guarded state enum coordinates this thread with close(), which
 * does no thread check: close marks the pipe Closing, connects a throwaway client to wake a
 * blocked ConnectNamedPipe, cancels pending I/O and frees the handle.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.intellij.community.wintools.kernel32LastError
import com.intellij.community.wintools.prettyHRESULT
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.codeWithMe.model.SshRequesterProcessInfo
import com.jetbrains.rdserver.portForwarding.utils.ProcessInfoUtil
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.W32APIOptions
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.Channels
import java.nio.channels.ReadableByteChannel
import java.nio.channels.WritableByteChannel
import org.jetbrains.annotations.TestOnly

class WindowsNamedPipeAgentIpc(private val pipePath: String): SshAgentIpc() {
  override val key: String = pipePath

  /**
   * The declaration order matters because the code compares states with <= and >=. Open through
   * Disconnecting count as open, and Closing or later count as shut, so inserting a constant
   * shifts every such check.
   */
  enum class NamedPipeState { Initial, Open, Connecting, Connected, Disconnecting, Closing, Closed }

  /**
   * Holds INVALID_HANDLE_VALUE before open and after close. The channels read it without taking
   * the lock.
   */
  private var hPipe: WinNT.HANDLE = WinNT.INVALID_HANDLE_VALUE
  /**
   * Guards only the state transitions. The blocking kernel calls run outside it, so close() can
   * take the lock while ConnectNamedPipe is still waiting.
   */
  private val lock = Object()
  /**
   * Set by open and never cleared, so a second open on the same instance fails its require. accept
   * and disconnect must run on this thread.
   */
  private var connectionThread: Thread? = null
  private var state = NamedPipeState.Initial

  private fun assertConnectionThread() {
    val currentThread = Thread.currentThread()
    require(currentThread == connectionThread) { "pipe: $pipePath wrong thread; expected=$connectionThread, actual=$currentThread" }
  }

  /**
   * Claims the instance for the caller before creating the pipe, so a failed creation still leaves
   * connectionThread set and the state Initial. The pipe allows one instance, uses byte mode and
   * blocking calls, and has 16384-byte buffers.
   */
  override fun open() {
    synchronized(lock) {
      require(connectionThread == null) { "pipe $pipePath: state=$state" }
      connectionThread = Thread.currentThread()
    }
    hPipe = Kernel32.INSTANCE.CreateNamedPipe(pipePath,
      Kernel32.PIPE_ACCESS_DUPLEX,
      Kernel32.PIPE_TYPE_BYTE or Kernel32.PIPE_READMODE_BYTE or Kernel32.PIPE_WAIT,
      /*nMaxInstances*/1,
      /*nOutBufferSize*/16384,
      /*nInBufferSize*/16384,
      /*nDefaultTimeOut*/0,
      null)

    if (hPipe == WinNT.INVALID_HANDLE_VALUE) {
      throw RuntimeException("pipe $pipePath: failed to create: lastError=${kernel32LastError()}")
    }
    state = NamedPipeState.Open
    logger<WindowsNamedPipeAgentIpc>().info("pipe $pipePath: created")
  }

  /**
   * True for Open, Connecting, Connected and Disconnecting, going by the enum order.
   */
  override val isOpen: Boolean
    get() = NamedPipeState.Open <= state && state <= NamedPipeState.Disconnecting

  companion object {
    @TestOnly
    fun connectToPipeTest(pipePath: String) = connectToPipe(pipePath)

    /**
     * Opens a client handle and closes it straight away. close() uses this to release a server
     * waiting in ConnectNamedPipe.
     */
    private fun connectToPipe(pipePath: String) {
      // connecting as a client releases a server blocked in ConnectNamedPipe()
      val clientHandle = Kernel32.INSTANCE.CreateFile(
        pipePath,
        WinNT.GENERIC_READ or WinNT.GENERIC_WRITE,
        0,
        null,
        WinNT.OPEN_EXISTING,
        0,
        null)
      if (clientHandle == null || WinNT.INVALID_HANDLE_VALUE == clientHandle) {
        // the pipe may already be in use by another client; nothing else to do then
        logger<WindowsNamedPipeAgentIpc.Companion>().info("pipe $pipePath: didn't open client handle, probably already has I/O")
      }
      Kernel32.INSTANCE.CloseHandle(clientHandle)
    }
  }

  /**
   * Starts as missingProcessInfo and is replaced on each successful accept. disconnect leaves it
   * unchanged.
   */
  private var requestorProcessValue: SshRequesterProcessInfo = SshAgentIpc.missingProcessInfo

  /**
   * Moves the state from Open to Connecting under the lock, then blocks in ConnectNamedPipe with
   * the lock released. It rechecks afterwards because close() may have started during the wait.
   */
  override fun accept(): Streams {
    assertConnectionThread()

    synchronized(lock) {
      if (state >= NamedPipeState.Closing) {
        logger<WindowsNamedPipeAgentIpc>().info("pipe $pipePath: named pipe is either closed or closing, cannot accept. state=$state")
        throw ClosedChannelException()
      }
      require(state == NamedPipeState.Open) { "pipe $pipePath: state=$state" }
      state = NamedPipeState.Connecting
    }
    logger<WindowsNamedPipeAgentIpc>().info("pipe $pipePath: connecting")
    if (!Kernel32.INSTANCE.ConnectNamedPipe(hPipe, null)) {
      val lastError = Kernel32.INSTANCE.GetLastError()
      // If a client connects before the function is called, the function returns zero and GetLastError returns ERROR_PIPE_CONNECTED.
      if (lastError != WinError.ERROR_PIPE_CONNECTED) {
        error("pipe $pipePath: failed to connect, lastError=${prettyHRESULT(lastError)}")
      }
      logger<WindowsNamedPipeAgentIpc>().info("pipe $pipePath: connected. Client was connected before we've called ConnectNamedPipe")
    }

    // If close() set Closing, its throwaway client is what made ConnectNamedPipe return, so this
    // reports ClosedChannelException instead of a connection.
    synchronized(lock) {
      if (state >= NamedPipeState.Closing) {
        throw ClosedChannelException()
      }
      require(state == NamedPipeState.Connecting) { "pipe $pipePath: state=$state" }
      state = NamedPipeState.Connected
    }
    logger<WindowsNamedPipeAgentIpc>().info("pipe $pipePath: connected")
    // A failed lookup yields -1, which is still passed to calcRequesterProcessInfo.
    val pid = getRequesterPid()
    requestorProcessValue = calcRequesterProcessInfo(pid)

    // Both channels act on this same instance. Each getter call below wraps the shared channel in
    // a new stream.
    val read = PipeReadableByteChannel(this)
    val write = PipeWritableByteChannel(this)
    return object : Streams {
      override val inputStream: InputStream
        get() = Channels.newInputStream(read)
      override val outputStream: OutputStream
        get() = Channels.newOutputStream(write)

      override fun close() {
        this@WindowsNamedPipeAgentIpc.disconnect()
      }
    }
  }

  /**
   * Asks the kernel for the connected client's process ID. If the call fails, it logs a warning
   * and returns -1.
   */
  fun getRequesterPid(): Long {
    val clientProcessIdRef = WinDef.ULONGByReference()
    val pid: Long
    if (Kernel32.INSTANCE.GetNamedPipeClientProcessId(hPipe, clientProcessIdRef)) {
      logger<WindowsNamedPipeAgentIpc>().info("pipe $pipePath: client process ID: ${clientProcessIdRef.value}")
      pid = clientProcessIdRef.value.toLong()
    }
    else {
      val getProcessIdError = Kernel32.INSTANCE.GetLastError()
      logger<WindowsNamedPipeAgentIpc>().warn("pipe $pipePath: failed to get client process ID, error=${prettyHRESULT(getProcessIdError)}")
      pid = -1
    }
    return pid
  }

  override fun isSshProcess(process: ProcessInfoUtil.ProcessInfo): Boolean {
    // matches by file name only, so any executable named ssh.exe counts
    return process.executable?.fileName?.toString().equals("ssh.exe", ignoreCase = true)
  }

  override val requesterProcessInfo: SshRequesterProcessInfo
    get() = requestorProcessValue

  /**
   * Moves the state from Connected through Disconnecting back to Open. If the pipe is already Open
   * it returns quietly, so closing both streams of one session works: the first close disconnects,
   * and the second sees Open.
   */
  internal fun disconnect() {
    assertConnectionThread()

    synchronized(lock) {
      if (state >= NamedPipeState.Closing) {
        throw ClosedChannelException()
      }

      if (state == NamedPipeState.Open) {
        logger<WindowsNamedPipeAgentIpc>().info("pipe $pipePath is not connected, no need to disconnect")
        return
      }

      require(state == NamedPipeState.Connected) { "pipe $pipePath: state=$state" }
      state = NamedPipeState.Disconnecting
    }
    logger<WindowsNamedPipeAgentIpc>().info("pipe $pipePath: disconnecting")
    // A failed DisconnectNamedPipe returns here and leaves the state at Disconnecting.
    if (!Kernel32.INSTANCE.DisconnectNamedPipe(hPipe)) {
      logger<WindowsNamedPipeAgentIpc>().warn("pipe $pipePath: failed to disconnect, lastError=${kernel32LastError()}")
      return
    }
    synchronized(lock) {
      // close() may have started while the pipe was being disconnected
      if (state >= NamedPipeState.Closing) {
        throw ClosedChannelException()
      }
      state = NamedPipeState.Open
    }
    logger<WindowsNamedPipeAgentIpc>().info("pipe $pipePath: disconnected")
  }

  /**
   * kernel32 binding that adds CancelIoEx.
   */
  interface Kernel32Ex : Kernel32 {
    /**
     * With a null lpOverlapped, CancelIoEx cancels all pending I/O that any thread has issued on
     * the handle.
     */
    fun CancelIoEx(hFile: WinNT.HANDLE?, lpOverlapped: Pointer?): Boolean

    companion object {
      /**
       * DEFAULT_OPTIONS maps the calls to the wide-character Win32 functions.
       */
      val INSTANCE: Kernel32Ex = Native.load("kernel32", Kernel32Ex::class.java, W32APIOptions.DEFAULT_OPTIONS)
    }
  }

  /**
   * A second call returns early because the state is already Closing or Closed. Only the caller
   * that set Closing reaches the handle teardown and the final Closed write, which happens outside
   * the lock.
   */
  override fun close() {
    synchronized(lock) {
      if (state >= NamedPipeState.Closing) {
        logger<WindowsNamedPipeAgentIpc>().info("pipe $pipePath: close request, but state=$state, skipping")
        return
      }
      state = NamedPipeState.Closing
    }

    // Wakes the connection thread if it is blocked in accept.
    connectToPipe(pipePath)
    // pending reads or writes on the pipe are cancelled before the handle is closed

    logger<WindowsNamedPipeAgentIpc>().info("pipe $pipePath: cancelling pending I/O")

    // Aborts a ReadFile or WriteFile that the connection thread is blocked in, before the handle
    // is freed.
    if (!Kernel32Ex.INSTANCE.CancelIoEx(hPipe, null)) {
      val lastError = Kernel32.INSTANCE.GetLastError()

      // ERROR_NOT_FOUND: Element not found. It means that there are no pending calls to cancel.
      if (lastError != WinError.ERROR_NOT_FOUND) {
        logger<WindowsNamedPipeAgentIpc>().info("pipe $pipePath: failed to close pending I/O, lastError=${prettyHRESULT(lastError)}")
      }
    }

    logger<WindowsNamedPipeAgentIpc>().info("pipe $pipePath: closing")

    if (!Kernel32.INSTANCE.CloseHandle(hPipe)) {
      logger<WindowsNamedPipeAgentIpc>().warn("pipe $pipePath: failed to close, lastError=${kernel32LastError()}")
    }
    hPipe = WinNT.INVALID_HANDLE_VALUE
    state = NamedPipeState.Closed
  }

  override fun cleanup() {
    // nothing to clean up; the pipe goes away once its handle is closed
  }

  /**
   * Adapts blocking ReadFile calls to the NIO channel interface.
   */
  private class PipeReadableByteChannel(private val agent: WindowsNamedPipeAgentIpc): ReadableByteChannel {

    override fun read(dst: ByteBuffer): Int {
      // This uses the wider IPC check, Open through Disconnecting, while the channel's own isOpen
      // requires Connected.
      if (!agent.isOpen) throw ClosedChannelException()

      val bytesRead = IntByReference()
      // Reads into a temporary array sized to dst.remaining(). For example, if 100 bytes remain
      // and the client sent 40, then 40 bytes are copied, dst's position moves by 40 and the
      // method returns 40.
      val buffer = ByteArray(dst.remaining())
      if (!Kernel32.INSTANCE.ReadFile(agent.hPipe, buffer, buffer.size, bytesRead, null)) {
        when (val errorCode = Kernel32.INSTANCE.GetLastError()) {
          // Unlike a broken pipe, EOF is raised as an exception rather than returned as -1.
          WinError.ERROR_HANDLE_EOF -> throw EOFException("pipe ${agent.pipePath}: EOF reached")
          WinError.ERROR_BROKEN_PIPE -> {
            logger<PipeReadableByteChannel>().info("pipe ${agent.pipePath}: broken pipe, treating it as the end of the stream")
            return -1
          }
          else -> {
            logger<PipeReadableByteChannel>().warn(
              "pipe ${agent.pipePath}: unexpected error while reading, treating it as the of the stream. hResult=${prettyHRESULT(errorCode)}")
            return -1
          }
        }
      }
      // A zero or negative count is reported as -1, the end of the stream.
      if (bytesRead.value <= 0) {
        return -1
      }

      dst.put(buffer, 0, bytesRead.value)

      return bytesRead.value
    }

    override fun isOpen(): Boolean {
      return agent.state == NamedPipeState.Connected
    }

    override fun close() {
      agent.disconnect()
    }
  }

  private class PipeWritableByteChannel(private val agent: WindowsNamedPipeAgentIpc): WritableByteChannel {
    /**
     * Drains all remaining bytes from src before writing, so src's position moves fully even if
     * WriteFile writes fewer. For example, with 10 bytes remaining the position moves by 10 and
     * the return value is whatever count the kernel reports.
     */
    override fun write(src: ByteBuffer): Int {
      if (!agent.isOpen) throw ClosedChannelException()

      val bytesWritten = IntByReference()
      val buffer = ByteArray(src.remaining())
      src.get(buffer)
      // A failed write returns -1 instead of throwing.
      if (!Kernel32.INSTANCE.WriteFile(agent.hPipe, buffer, buffer.size, bytesWritten, null)) {
        return -1
      }
      return bytesWritten.value
    }

    override fun close() =
      // disconnecting makes the pipe ready to accept the next client
      agent.disconnect()

    /**
     * Only a Connected pipe counts as open here, the same as the read channel.
     */
    override fun isOpen(): Boolean {
      return agent.state == NamedPipeState.Connected
    }
  }
}

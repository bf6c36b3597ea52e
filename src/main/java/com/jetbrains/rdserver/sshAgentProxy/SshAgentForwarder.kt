/*
 * Runs a local SSH agent endpoint, a Unix domain socket or a Windows named pipe depending on the
 * OS, and answers agent requests by relaying them to a remote agent connection. start() launches a
 * daemon thread that opens the IPC, then suspends until the open succeeds or fails. The thread
 * accepts one client connection at a time and reads length-prefixed messages from it. Identity and
 * sign requests are delegated to the remote connection, while other requests get a failure or an
 * empty reply. Termination of the lifetime closes the IPC, which ends the accept loop, after which
 * the thread closes and cleans up the IPC.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.runAndLogException
import com.intellij.openapi.util.SystemInfoRt
import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.RequestIdentitiesArg
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SSH_AGENT_COMMAND
import com.jetbrains.rd.platform.codeWithMe.sshAgentProxy.SshAgentConnection
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.nio.channels.ClosedChannelException
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import org.jetbrains.annotations.TestOnly

class SshAgentForwarder(val lifetime: Lifetime,
                        private val sshRemoteAgentProxy: SshAgentConnection,
                        private val ipcKeyToReuse: String?) {
  companion object {
    private val LOG = logger<SshAgentForwarder>()

    /**
     * Chosen once, when the companion initializes; on an OS that is neither Unix nor Windows the
     * error is thrown during class initialization, so the class cannot be used at all.
     */
    val ipcFactory: SshAgentIpcFactory = if (SystemInfoRt.isUnix) {
      UnixDomainSocketAgentIpcFactory()
    }
    else if (SystemInfoRt.isWindows) {
      WindowsNamedPipeSshAgentIpcFactory()
    }
    else {
      error("Unknown os family: isUnix=false, isWindows=false")
    }
  }

  init {
    // close() touches the lazy agentIpc, so terminating the lifetime before start() still runs
    // ipcKey and ipcFactory.create.
    lifetime.onTermination {
      LOG.runAndLogException { close() }
    }
  }

  /**
   * Created unstarted; only start() launches it, and anything escaping startForwarding is logged
   * rather than lost on the daemon thread.
   */
  private val forwardingThread = thread(start = false, isDaemon = true, name = "SshAgentForwarder") {
    try {
      startForwarding()
    }
    catch (e: Throwable) {
      LOG.error("SshAgentForwarder failed unexpectedly", e)
    }
  }

  // A key whose IPC already exists is not reused; a fresh one is generated instead
  val ipcKey: String by lazy {
    if (ipcKeyToReuse == null || ipcFactory.exists(ipcKeyToReuse)) {
      ipcFactory.generateKey()
    }
    else {
      ipcKeyToReuse
    }
  }

  private val agentIpc: SshAgentIpc by lazy { ipcFactory.create(ipcKey) }

  /**
   * Bridges the forwarding thread and the suspended start() caller: it is completed after a
   * successful open() or failed with the open's IOException.
   */
  private val agentStarted = CompletableDeferred<Unit>()

  @TestOnly
  fun getSshAgentIpc(): SshAgentIpc {
    return agentIpc
  }

  private fun startForwarding() {
    try {
      try {
        agentIpc.open()

        // Completed only after open() succeeds; if open() throws an IOException, agentStarted
        // is failed with it.
        agentStarted.complete(Unit)

        LOG.info("Starting operation thread")
        // Connections are served sequentially: the next accept() happens only after the previous
        // client's stream ends.
        while (lifetime.isAlive && agentIpc.isOpen) {
          try {
            agentIpc.accept().use { acceptedIpc ->
              LOG.info("Server IPC connected")
              try {
                processAcceptedIPC(acceptedIpc)
              }
              catch (e: ClosedChannelException) {
                // Rethrown so the outer catch breaks the loop; any other per-connection failure is
                // only logged and the loop accepts again.
                throw e
              }
              catch (t: Throwable) {
                LOG.error("Exception while processing incoming connection", t)
              }
            }
          }
          catch (e: ClosedChannelException) {
            LOG.info("IPC ${agentIpc.key} is closed. Exiting thread. Exception message: ${e.message}")
            break
          }
        }
      }
      catch (e: IOException) {
        LOG.error("Can't open Unix socket for ssh forwarding", e)
        agentStarted.completeExceptionally(e)
      }
      catch (e: Throwable) {
        LOG.error("Unexpected error during IPC", e)
      }
    }
    finally {
      // Close and cleanup are guarded separately so that cleanup still runs when close() throws.
      try {
        agentIpc.close()
      }
      catch (e: IOException) {
        LOG.error("Exception occurred on IPC closing", e)
      }
      LOG.trace("Cleaning up ${agentIpc.key}")
      try {
        agentIpc.cleanup()
      }
      catch (t: Throwable) {
        LOG.warn("Failed to cleanup IPC: ${t.message}")
      }
    }
  }

  private fun processAcceptedIPC(streams: SshAgentIpc.Streams) {
    // Frames are a 4-byte big-endian length followed by that many body bytes; for example, header
    // 00 00 00 05 means a 5-byte body.
    DataInputStream((streams.inputStream)).use { dataInputStream ->
      DataOutputStream(streams.outputStream).use { dataOutputStream ->
        try {
          while (true) {
            // readInt throws EOFException once the client disconnects, which is the normal end of
            // a connection.
            val messageSize = dataInputStream.readInt()
            if (LOG.isTraceEnabled) {
              LOG.trace("Request length: $messageSize")
            }
            val messageBytes = dataInputStream.readNBytes(messageSize)
            // The body is parsed from its own stream, so a truncated or malformed message hits EOF
            // there and also ends the connection through the EOFException catch.
            DataInputStream(ByteArrayInputStream(messageBytes)).use { incomingMessageStream ->
              processIncomingMessage(incomingMessageStream, dataOutputStream)
            }
          }
        }
        catch (e: EOFException) {
          LOG.info("Reached EOF. Return.")
        }
        catch (e: ClosedChannelException) {
          LOG.info("Channel is closed, terminating")
          throw e
        }
        catch (t: Throwable) {
          LOG.error("Unexpected exception while communicating with ssh-agent", t)
        }
      }
    }
  }

  private fun processIncomingMessage(incomingMessageStream: DataInputStream, dataOutputStream: DataOutputStream) {
    val messageType = incomingMessageStream.readByte()
    // The reply is buffered first so that its length is known before the frame header is written.
    val byteArrayOutputStream = ByteArrayOutputStream()
    val outgoingMessageStream = DataOutputStream(byteArrayOutputStream)
    if (messageType == SSH_AGENT_COMMAND.SSH_AGENTC_EXTENSION.value) {
      if (LOG.isTraceEnabled) {
        LOG.trace("Got SSH_AGENTC_EXTENSION")
      }

      val extension = incomingMessageStream.readUTF()
      if (LOG.isTraceEnabled) {
        LOG.trace("Extension asked: $extension")
      }

      // Extensions are read and logged but never supported; the reply is always a failure.
      outgoingMessageStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value.toInt())
    }
    else if (messageType == SSH_AGENT_COMMAND.SSH_AGENTC_REQUEST_IDENTITIES.value) {
      if (LOG.isTraceEnabled) {
        LOG.trace("Got SSH_AGENTC_REQUEST_IDENTITIES")
      }

      val sshKeyIdentities = try {
        sshRemoteAgentProxy.requestIdentities(RequestIdentitiesArg(agentIpc.requesterProcessInfo))
      }
      catch (t: Throwable) {
        LOG.warn("Exception occurred while requesting identities from the remote machine. Empty list will be passed.", t)
        // A failed remote call still yields a well-formed answer that lists zero keys.
        listOf()
      }
      if (LOG.isTraceEnabled) {
        LOG.trace("Got ssh key identities from the remote machine")
      }

      outgoingMessageStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_IDENTITIES_ANSWER.value.toInt())
      outgoingMessageStream.writeInt(sshKeyIdentities.size)
      // Each identity is a length-prefixed key blob followed by a length-prefixed comment, after
      // the count written above.
      for ((keyBlob, comment) in sshKeyIdentities) {
        outgoingMessageStream.writeInt(keyBlob.size)
        outgoingMessageStream.write(keyBlob)
        outgoingMessageStream.writeInt(comment.size)
        outgoingMessageStream.write(comment)
      }
    }
    else if (messageType == SSH_AGENT_COMMAND.SSH_AGENTC_SIGN_REQUEST.value) {
      if (LOG.isTraceEnabled) {
        LOG.trace("Got SSH_AGENTC_SIGN_REQUEST")
      }

      // Key blob, data and flags are each read with 4-byte length or value prefixes; flags is
      // reinterpreted as unsigned.
      val keyBlobSize = incomingMessageStream.readInt()
      val keyBlob = incomingMessageStream.readNBytes(keyBlobSize)
      val dataSize = incomingMessageStream.readInt()
      val data = incomingMessageStream.readNBytes(dataSize)
      val flags = incomingMessageStream.readInt()

      // Exceptions here are not caught locally: they reach processAcceptedIPC, which logs them and
      // drops the connection without a reply.
      val signRequestResult = sshRemoteAgentProxy.sign(
        SignRequestArg(keyBlob, data, flags.toUInt(), agentIpc.requesterProcessInfo, null))
      if (LOG.isTraceEnabled) {
        LOG.trace("Got sign result from the remote machine")
      }

      when (signRequestResult) {
        is SuccessSignRequestResult -> {
          if (LOG.isTraceEnabled) {
            LOG.trace("Sign request is successful")
          }
          outgoingMessageStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_SIGN_RESPONSE.value.toInt())
          outgoingMessageStream.writeInt(signRequestResult.signature.size)
          outgoingMessageStream.write(signRequestResult.signature)
        }
        is FailureSignRequestResult -> {
          if (LOG.isTraceEnabled) {
            LOG.trace("Sign request was failed or denied on the remote machine")
          }
          outgoingMessageStream.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value.toInt())
        }
      }
    }
    else {
      // No body is written, so the client receives a frame whose length is 0.
      if (LOG.isTraceEnabled) {
        LOG.trace("Unknown command: $messageType")
      }
    }

    val resultToWrite = byteArrayOutputStream.toByteArray()
    dataOutputStream.writeInt(resultToWrite.size)
    dataOutputStream.write(resultToWrite)
  }

  suspend fun start() {
    // This blocks a second start while the thread runs; starting it again after it ends throws
    // IllegalThreadStateException from Thread.start.
    require(!forwardingThread.isAlive) { "Only one instance of forwarder may be active at the time." }

    forwardingThread.start()

    // Returns once the IPC is open, or rethrows the IOException from open().
    agentStarted.await()
  }

  fun waitFor(timeoutMs: Long) {
    // Per Thread.join, a timeout of 0 waits with no limit.
    forwardingThread.join(timeoutMs)
  }

  fun isAlive(): Boolean = forwardingThread.isAlive

  @Throws(IOException::class)
  fun close() {
    // The forwarding loop checks isOpen and treats ClosedChannelException from accept() as its
    // exit signal, so closing here is how the thread is stopped.
    agentIpc.close()
  }
}

/*
 * Tests the host's SSH agent socket, which forwards the agent protocol to handlers that the
 * controller sets on its model. The test speaks the protocol by hand over the Unix socket: each
 * frame is a 4-byte length and then a type byte, and each byte string inside it is
 * length-prefixed. It then checks that child processes get SSH_AUTH_SOCK pointing at the socket.
 * VCS processes get it too while the controller is alone, but not once a guest is connected.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.vcs.VcsEnvCustomizer
import com.jetbrains.codeWithMe.model.SshAgentProxyModel
import com.jetbrains.codeWithMe.model.SshKeyIdentity
import com.jetbrains.codeWithMe.model.SshRequesterProcessInfo
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.portForwarding.Forwarding
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SshAgentForwardingTest {
  /**
   * Runs env as a child process and returns its output, one variable per line.
   */
  private fun childEnvironment(): String = GeneralCommandLine("env").createProcess().inputStream.reader().readText()

  /**
   * Collects the variables that every registered VCS environment customizer adds.
   */
  private fun vcsEnvironment(): Map<String, String> = HashMap<String, String>().also { envs ->
    VcsEnvCustomizer.EP_NAME.extensionList.forEach { it.customizeCommandAndEnvironment(TestHost.project, envs, VcsEnvCustomizer.VcsExecutableContext()) }
  }

  @Test
  fun `the agent socket passes requests to the controller's agent, and child and VCS processes are pointed at it`() {
    val (connection, _) = Forwarding.controller()
    // Guests from earlier tests are dropped, since a connected guest would withhold the variable
    // from VCS processes.
    Forwarding.dropGuests()
    val requesters = CopyOnWriteArrayList<SshRequesterProcessInfo>()
    connection.act { p ->
      val model = p.getOrCreateExtension(SshAgentProxyModel::class) { SshAgentProxyModel() }
      // Records who asked and answers with one key blob, 1 2 3, and the comment "me@client".
      model.requestIdentities.set { arg -> requesters += arg.requesterProcessInfo; listOf(SshKeyIdentity(byteArrayOf(1, 2, 3), "me@client".toByteArray())) }
      // Signing answers with the data reversed, so the test can see that its bytes went through.
      model.signRequest.set { arg -> SuccessSignRequestResult(arg.data.reversedArray()) }
      model.enabled.set(true)
    }
    // Waits until the socket path is known and the file exists.
    val key = waitFor("the agent socket") { SshAgentIpcService.getInstance().ipcKey?.takeIf { Files.exists(Path.of(it)) } }

    SocketChannel.open(UnixDomainSocketAddress.of(key)).use { channel ->
      val output = DataOutputStream(Channels.newOutputStream(channel))
      val input = DataInputStream(Channels.newInputStream(channel))
      // A frame length of 1 covers only the type byte.
      output.writeInt(1)
      output.writeByte(11) // request identities
      output.flush()
      // The reply's length is skipped; its type byte, key count, blob and comment are read in
      // order.
      input.readInt()
      assertEquals(12, input.readByte().toInt())
      assertEquals(1, input.readInt())
      assertArrayEquals(byteArrayOf(1, 2, 3), input.readNBytes(input.readInt()))
      assertEquals("me@client", String(input.readNBytes(input.readInt())))

      // 18 bytes: the type byte, 4 + 3 for the key blob, 4 + 2 for the data and 4 for the flags.
      output.writeInt(1 + 4 + 3 + 4 + 2 + 4)
      output.writeByte(13) // sign request: key blob, data, flags
      output.writeInt(3)
      output.write(byteArrayOf(1, 2, 3))
      output.writeInt(2)
      output.write(byteArrayOf(7, 8))
      output.writeInt(0)
      output.flush()
      input.readInt()
      assertEquals(14, input.readByte().toInt())
      // The data 7 8 comes back reversed as the signature.
      assertArrayEquals(byteArrayOf(8, 7), input.readNBytes(input.readInt()))
    }
    // The test process itself opened the socket, so its pid is the requester the handler saw.
    assertEquals(ProcessHandle.current().pid(), requesters.single().pid, "the requester is the process on the socket's other end")

    assertTrue("SSH_AUTH_SOCK=$key\n" in childEnvironment())
    assertEquals(key, vcsEnvironment()["SSH_AUTH_SOCK"])
    // with a guest connected too, it is not known whose activity starts a process
    TestHost.connectGuest(TestHost.newClient("ssh-guest"))
    assertNull(vcsEnvironment()["SSH_AUTH_SOCK"])
    Forwarding.dropGuests()
  }
}

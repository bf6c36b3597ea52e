/*
 * Provides SSH agent IPC endpoints backed by Windows named pipes. Keys are pipe paths in the local
 * pipe namespace. Existence is checked by trying to open the pipe, and create wraps a key in a
 * WindowsNamedPipeAgentIpc.
 */
package com.jetbrains.rdserver.sshAgentProxy

import com.intellij.community.wintools.prettyHRESULT
import com.intellij.openapi.util.io.FileUtilRt
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import java.io.IOException

class WindowsNamedPipeSshAgentIpcFactory : SshAgentIpcFactory {
  override fun exists(key: String): Boolean {
    // Desired access: GENERIC_READ | GENERIC_WRITE | 0x4
    val handle = Kernel32.INSTANCE.CreateFile(key, -1073741820, 0, null, WinNT.OPEN_EXISTING, 0, null)
    if (handle != WinNT.INVALID_HANDLE_VALUE) {
      Kernel32.INSTANCE.CloseHandle(handle)
      return true
    }

    // Any failure other than file-not-found, such as a busy or access-denied pipe, raises
    // IOException instead of returning false, so callers can tell absence from error.
    val lastError = Kernel32.INSTANCE.GetLastError()
    if (lastError == WinError.ERROR_FILE_NOT_FOUND) return false
    throw IOException("pipe ${key}: failed to check existence, lastError=${lastError.prettyHRESULT()}")
  }

  override fun generateKey(): String {
    val file = FileUtilRt.generateRandomTemporaryPath("saf", "")
    return "\\\\.\\pipe\\" + file
  }

  override fun create(key: String): SshAgentIpc {
    return WindowsNamedPipeAgentIpc(key)
  }
}

/*
 * Lets a directory open in the system file manager only when the current session is local. A call
 * from a remote client session is logged as a warning and otherwise ignored.
 */
package com.jetbrains.rdserver.navigation

import com.intellij.ide.util.PsiNavigationSupportImpl
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.getApplication
import java.nio.file.Path

class BackendPsiNavigationSupport : PsiNavigationSupportImpl() {
  override fun openDirectoryInSystemFileManager(file: Path) {
    val session = ClientSessionsUtil.getCurrentSession(getApplication())
    if (session.isLocal) {
      super.openDirectoryInSystemFileManager(file)
    }
    else {
      Logger.getInstance(BackendPsiNavigationSupport::class.java).warn("Ignore BackendPsiNavigationSupport.openDirectoryInSystemFileManager call for file '${file}' from client $session")
    }
  }
}

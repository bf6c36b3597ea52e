/*
 * Checks that a file's highlighting level moves both ways. A level set in the client's daemon
 * settings property becomes the host's per-file setting, and a level forced on the host reaches
 * that property. A client without edit rights has its change undone on both sides. setPermissions
 * writes the permission model into the guest protocol on the EDT and then waits until the host's
 * permission manager reports the expected writability for the document, so the next step runs
 * under the new permissions. The finally block restores full access even when an assertion fails,
 * so the guest is not left read-only.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.codeInsight.daemon.impl.analysis.FileHighlightingSetting
import com.intellij.codeInsight.daemon.impl.analysis.HighlightLevelUtil
import com.intellij.codeInsight.daemon.impl.analysis.HighlightingSettingsPerFile
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.codeWithMe.model.getUserPermissionModel
import com.jetbrains.rd.ide.model.FileHighlightingSettingModel
import com.jetbrains.rd.ide.model.FileHighlightingStateModel
import com.jetbrains.rdserver.TestHost
import com.jetbrains.rdserver.TestHost.waitFor
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.permissions.PermissionModel
import com.jetbrains.rdserver.requests.AreaClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HighlightingLevelTest {
  /**
   * writable must be the value the permission manager reports once model applies, e.g. READONLY
   * gives false, or the wait never ends.
   */
  private fun setPermissions(model: PermissionModel, writable: Boolean, client: ClientEditor) {
    TestHost.onEdt { model.writeTo(AreaClient.connection.protocol.getUserPermissionModel()) }
    waitFor("the host to apply the permissions") { (ClientPermissionManager.getInstance(AreaClient.session).isWritable(client.document.document) == writable).takeIf { it } }
  }

  @Test
  fun `a file's highlighting level goes both ways between the client and the host, and a client that may not edit the file gets its change turned back`() {
    val client = ClientEditor.open("Levels.txt")
    val settings = client.documentMarkup.model.daemon.settings
    val psiFile = runReadActionBlocking { PsiDocumentManager.getInstance(TestHost.project).getPsiFile(client.document.document)!! }
    fun hostLevel() = runReadActionBlocking { HighlightingSettingsPerFile.getInstance(TestHost.project).getHighlightingSettingForRoot(psiFile) }
    // valueOrNull is null until the property holds a value, so this returns null rather than
    // throwing before the first setting arrives.
    fun clientLevel() = settings.valueOrNull?.state
    // A newly opened file is expected to start at FORCE_HIGHLIGHTING.
    assertEquals(FileHighlightingStateModel.FORCE_HIGHLIGHTING, clientLevel())

    AreaClient.connection.act { settings.set(FileHighlightingSettingModel(FileHighlightingStateModel.SKIP_INSPECTION)) }
    assertEquals(FileHighlightingSetting.SKIP_INSPECTION, hostLevel())

    // forceRootHighlighting is the host-side change, and the client property only follows after
    // the protocol delivers it, hence the wait below.
    TestHost.onEdt { HighlightLevelUtil.forceRootHighlighting(psiFile, FileHighlightingSetting.ESSENTIAL) }
    waitFor("the host's level on the client") { (clientLevel() == FileHighlightingStateModel.ESSENTIAL).takeIf { it } }
    // The level must show in the editor's markup model as well as in the document's markup model.
    assertEquals(FileHighlightingStateModel.ESSENTIAL, client.markup.model.daemon.settings.valueOrNull?.state)

    setPermissions(PermissionModel.READONLY, false, client)
    try {
      // The client is read-only here, so this SKIP_HIGHLIGHTING request is expected to be
      // reverted.
      AreaClient.connection.act { settings.set(FileHighlightingSettingModel(FileHighlightingStateModel.SKIP_HIGHLIGHTING)) }
      // After rejection the client's property is back at ESSENTIAL, the level set before, and the
      // host's setting is unchanged.
      assertEquals(FileHighlightingStateModel.ESSENTIAL, clientLevel())
      assertEquals(FileHighlightingSetting.ESSENTIAL, hostLevel())
    }
    finally {
      setPermissions(PermissionModel.FULL_ACCESS, true, client)
    }
  }
}

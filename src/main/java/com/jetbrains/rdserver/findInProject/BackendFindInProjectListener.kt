/*
 * Serves find-in-project requests from a remote client on the backend. When the model publishes a
 * session, its search options are copied into a FindModel. A background coroutine then runs the
 * search under the client's id, sends each visible match back as a usage record, and fires ready
 * at the end. Ending the session's lifetime cancels the progress indicator and so the search.
 * Navigation requests open the file at the given offset, and recent file masks are pushed to the
 * client once at setup.
 */
package com.jetbrains.rdserver.findInProject

import com.intellij.codeWithMe.asContextElement
import com.intellij.find.FindModel
import com.intellij.find.FindSettings
import com.intellij.find.impl.FindInProjectUtil
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.rd.util.launchBackground
import com.intellij.ui.SimpleTextAttributes
import com.intellij.usages.FindUsagesProcessPresentation
import com.intellij.usages.TextChunk
import com.intellij.usages.UsageInfo2UsageAdapter
import com.intellij.usages.UsageViewPresentation
import com.jetbrains.codeWithMe.model.FindInProjectModel
import com.jetbrains.codeWithMe.model.RdFindInProjectSession
import com.jetbrains.codeWithMe.model.RdFindInProjectUsage
import com.jetbrains.rd.ide.model.RdSimpleTextAttributes
import com.jetbrains.rd.ide.model.RdTextChunk
import com.jetbrains.rd.platform.codeWithMe.util.toModel
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.vfs.bind
import com.jetbrains.rdserver.vfs.fromModel
import kotlinx.coroutines.withContext
import java.awt.Font

class BackendFindInProjectListener : SolutionExtListener<FindInProjectModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: FindInProjectModel) {
        // A new search starts for each non-null session value; sessLifetime ends when that value
        // is replaced or cleared, which ends that search.
        model.session.viewNotNull(lifetime) { sessLifetime, sess ->
            val findModel = FindModel().apply {
                val m = sess.model
                stringToFind = m.stringToFind
                isWholeWordsOnly = m.isWholeWordsOnly
                isRegularExpressions = m.isRegularExpressions
                isCaseSensitive = m.isCaseSensitive
                isProjectScope = m.isProjectScope
                fileFilter = m.fileFilter
                moduleName = m.moduleName
                // valueOf throws if the client's string names no SearchContext constant.
                searchContext = FindModel.SearchContext.valueOf(m.searchContext)
            }
            // The coroutine is launched on the listener lifetime, but the search itself is tied to
            // sessLifetime inside scheduleFindUsages.
            lifetime.launchBackground {
                // Runs with the client's id as context so the search acts for that client.
                withContext(session.clientId.asContextElement()) {
                    scheduleFindUsages(sessLifetime, session, findModel, sess)
                }
            }
        }

        model.navigate.advise(lifetime) { navigationRequest ->
            val virtualFile = navigationRequest.fileId.fromModel(session.appSession) ?: return@advise
            val descriptor = OpenFileDescriptor(session.project, virtualFile, navigationRequest.offset)
            descriptor.navigate(navigationRequest.requestFocus)
        }
        // Sent once per extension, so masks recorded later are not pushed.
        model.fileMasks.addAll(FindSettings.getInstance().recentFileMasks)
    }


    private fun scheduleFindUsages(
        lifetime: Lifetime,
        session: ClientProjectSession,
        findModel: FindModel,
        sess: RdFindInProjectSession
    ) {
        val indicator = EmptyProgressIndicator()
        // If the session has already ended, no search runs and ready is never fired; otherwise
        // termination cancels the indicator.
        if (!lifetime.onTerminationIfAlive { indicator.cancel() }) return
        val presentation = FindUsagesProcessPresentation(UsageViewPresentation())

        FindInProjectUtil.findUsages(findModel, session.project, indicator, presentation, setOf()
        ) {
            val vFile = it.virtualFile
            // Matches in files without a virtual file, or not visible to this client, are skipped,
            // but the search continues.
            if (vFile != null && ClientPermissionManager.getInstance(session).isVisible(vFile)) {
                // Returning true keeps the search going even when the file can't be bound to an
                // id.
                val id = vFile.bind(session.appSession) ?: return@findUsages true
                val usage = UsageInfo2UsageAdapter(it)
                usage.updateCachedPresentation()
                // The first chunk is dropped; the rest, with their styles, form the text shown for
                // the match.
                val chunks = usage.text.drop(1).map {
                    val attr = createSimpleTextAttributes(it)
                    RdTextChunk(it.text, attr)
                }
                // usage.line is zero-based; for example, a match on the first line gives 0, sent
                // as 1.
                val line = usage.line + 1
                val navigationOffset = it.navigationOffset
                // A usage with no range reports length 0.
                val usageLength = it.rangeInElement?.length ?: 0
                val path = vFile.path
                val model = RdFindInProjectUsage(chunks, line, navigationOffset, usageLength, id, path)
                sess.consumer.fire(model)
            }
            // Always true, so this callback never stops the search early.
            true
        }
        // Fired after findUsages returns, so the client sees it only after the usages were sent.
        sess.ready.fire()
    }

    private fun createSimpleTextAttributes(it: TextChunk): RdSimpleTextAttributes {
        // Background colour is left out of the attributes.
        var attr = it.simpleAttributesIgnoreBackground
        // Only a font style that is exactly bold qualifies; for example, bold italic is left as it
        // is.
        if (attr.fontStyle == Font.BOLD) {
            // replace bold with the search match style (0x40)
            attr =
                SimpleTextAttributes(null, attr.fgColor, attr.waveColor, (attr.style and SimpleTextAttributes.STYLE_BOLD.inv()) or 0x40)
        }

        return attr.toModel()
    }

}

/*
 * Turns the selected virtual file and the selected file array into timestamps, taken either from a
 * backend DataContext or from a protocol model set. Both createSet overloads reduce their input to
 * an app session, an optional single file id and an optional id list. They then pass these to
 * buildActionTimestampSet, which decides how many timestamps the set holds. Files count only when
 * they implement IProtocolVirtualFile, because only those carry an RdFileId.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.util.getApplication
import com.jetbrains.rd.ide.model.ActionTimestampSetModel
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.ide.model.VirtualFileArrayTimestampModel
import com.jetbrains.rd.ide.model.VirtualFileTimestampModel
import com.jetbrains.rd.ide.vfs.IProtocolVirtualFile
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.BackendActionTimestampProvider
import com.jetbrains.rdserver.actions.BackendDataKeys

/**
 * [com.jetbrains.rd.ide.model.VirtualFileTimestampModel] provider.
 */
class BackendVirtualFileTimestampProvider : BackendActionTimestampProvider {
    /**
     * The app session is required. Both file keys are optional, and each adds its own timestamp
     * when present.
     */
    override fun createSet(dataContext: DataContext): ActionTimestampSet {
        val appSession = dataContext.getData(BackendDataKeys.APP_SESSION) ?: return ActionTimestampSet.EMPTY
        // A file that is not an IProtocolVirtualFile becomes null here, so it adds no single-file
        // timestamp.
        val file = dataContext.getData(CommonDataKeys.VIRTUAL_FILE) as? IProtocolVirtualFile
        // Non-protocol files are dropped from the array. An array holding only local files becomes
        // an empty but non-null list, which still produces an array timestamp.
        val fileIds = dataContext.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY)?.filterIsInstance<IProtocolVirtualFile>()
        return buildActionTimestampSet(
            appSession = appSession,
            fileId = file?.fileId,
            fileIds = fileIds?.map { it.fileId },
        )
    }

    override fun createSet(setModel: ActionTimestampSetModel): ActionTimestampSet {
        // Only a remote current session is used. A local session yields EMPTY whatever models
        // arrive.
        val session = ClientSessionsUtil.getCurrentSession(getApplication()).takeIf { it.isRemote } ?: return ActionTimestampSet.EMPTY
        val model = setModel.models.find { it is VirtualFileTimestampModel } as? VirtualFileTimestampModel
        val virtualFileArrayModel =
            setModel.models.find { it is VirtualFileArrayTimestampModel } as? VirtualFileArrayTimestampModel
        return buildActionTimestampSet(
            appSession = session,
            fileId = model?.fileId,
            fileIds = virtualFileArrayModel?.fileIds
        )
    }

    /**
     * With fileId only, the set holds one timestamp. With both, it holds two, the single file
     * first and then the array. With neither, it is EMPTY.
     */
    private fun buildActionTimestampSet(
        appSession: ClientAppSession,
        fileId: RdFileId?,
        fileIds: List<RdFileId>?,
    ): ActionTimestampSet {
        val timestamps = mutableListOf<ActionTimestamp<*>>()
        if (fileId != null) {
            timestamps.add(VirtualFileTimestamp(appSession, fileId))
        }
        if (fileIds != null) {
            timestamps.add(VirtualFileArrayTimestamp(appSession, fileIds))
        }
        if (timestamps.isEmpty())
            return ActionTimestampSet.EMPTY
        return ActionTimestampSet(*timestamps.toTypedArray())
    }
}

/*
 * Reports to a project session's client which other clients have been taking write locks. Once the
 * project is initialized, an application listener records each write action started by a client
 * other than this session's own client. Holders are stored as a map from client to a first-seen
 * index, plus a sequence of indices. A debounced queue then sends both on the EDT and clears them,
 * so each message covers only the burst since the last send.
 */
package com.jetbrains.rdserver.internal

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationListener
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.startup.StartupManager
import com.intellij.util.application
import com.intellij.util.ui.update.DebouncedUpdates
import com.intellij.util.ui.update.UpdateQueue
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.ide.model.WriteLockHolderToIndex
import com.jetbrains.rd.ide.model.WriteLockInfo
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.core.protocolModel
import kotlinx.coroutines.Dispatchers
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class BackendWriteLocksMonitor(
    private val session: ClientProjectSession
) : LifetimedService() {

    init {
        // Deferred until project init; if the service has already been disposed by then, nothing
        // is registered.
        StartupManager.getInstance(session.project).runWhenProjectIsInitialized {
            if (serviceLifetime.isNotAlive) return@runWhenProjectIsInitialized

            application.addApplicationListener(object : ApplicationListener {
                // Index is the map size at first insertion, so indices run 0..n-1 in first-seen
                // order and restart from 0 after each send.
                private val uniqueHoldersMap: MutableMap<ClientId, WriteLockHolderToIndex> = mutableMapOf()
                // Consecutive repeats collapse: holders A, A, B, A give map {A→0, B→1} and
                // sequence [0, 1, 0].
                private val holdersSequence: MutableList<Int> = mutableListOf()

                // Bursts of write actions within 500 ms produce one send, and only the latest
                // queued request runs, inside the service's coroutine scope.
                private val sendDataQueue: UpdateQueue<Unit> =
                    DebouncedUpdates.forScope(serviceLifetime.coroutineScope, "sendDataQueue", 500.toDuration(DurationUnit.MILLISECONDS))
                        .withContext(Dispatchers.EDT)
                        .runLatest { sendData() }

                private fun sendData() {
                    session.protocolModel.writeLockAcquired.fire(WriteLockInfo(uniqueHoldersMap.values.toList(), holdersSequence))

                    // Clearing after firing makes each message describe only the holders seen
                    // since the previous send.
                    uniqueHoldersMap.clear()
                    holdersSequence.clear()
                }

                override fun writeActionStarted(action: Any) {
                    try {
                        val currentHolder = ClientId.current
                        // Write actions from this session's own client are not reported back to
                        // it.
                        if (currentHolder == session.clientId) return
                        // The name recorded is the holder's own session name.
                        val currentHolderName = ClientSessionsManager.getProjectSession(session.project, currentHolder)?.name
                                                ?: currentHolder.value

                        val index = uniqueHoldersMap.getOrPut(currentHolder) {
                            WriteLockHolderToIndex(currentHolderName, uniqueHoldersMap.size)
                        }.index

                        // Adds an index only when it differs from the last one, so runs of the
                        // same holder appear once.
                        if (holdersSequence.isEmpty() || holdersSequence.last() != index) {
                            holdersSequence.add(index)
                        }

                        sendDataQueue.queue(Unit)
                    } catch (e: Exception) {
                        // Failures are logged as warnings instead of propagating into the write
                        // action that triggered the listener.
                        logger<BackendWriteLocksMonitor>().warn(e)
                    }
                }

            }, this)
        }
    }

}

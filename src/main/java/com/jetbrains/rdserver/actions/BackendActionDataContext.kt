/*
 * Builds the DataContext in which backend actions run, from a client session, the timestamp set
 * sent with the request, and the current timestamp set. The timestamped values are first exposed
 * alone through a snapshot provider. That context is used to pick a Swing component, and the
 * component's own DataContext becomes the base. Registered BackendActionDataProvider extensions
 * then add data derived from the timestamp values, and the timestamp provider is layered over
 * everything before the result is made asynchronous. The provider caches upgraded values and
 * remembers a failed upgrade across later snapshot calls.
 */
package com.jetbrains.rdserver.actions

import com.intellij.ide.DataManager
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.CustomizedDataContext
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DataSnapshot
import com.intellij.openapi.actionSystem.DataSnapshotProvider
import com.intellij.openapi.actionSystem.impl.Utils
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.wm.WindowManager
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.ide.requests.patchEngineFail
import com.jetbrains.rd.ide.requests.patchEngineRetry
import com.jetbrains.rd.platform.client.getProjectSession
import com.jetbrains.rd.platform.codeWithMe.actions.RdPlatformDataKeys
import com.jetbrains.rd.ui.ComponentIdProviders
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rdserver.actions.timestamps.BE_CONTEXT_ID_KEY
import com.jetbrains.rdserver.actions.timestamps.ProjectTimestamp
import com.jetbrains.rdserver.ui.notification.BackendNotificationsHost

import java.awt.Component
import java.util.concurrent.ConcurrentHashMap

private val LOG: Logger = Logger.getInstance(BackendActionDataContext::class.java)

object BackendActionDataContext {
  // requestTimestampSet holds what the client sent; actualTimestampSet is what upgradable request
  // timestamps are upgraded against.
  fun create(session: ClientAppSession, requestTimestampSet: ActionTimestampSet, actualTimestampSet: ActionTimestampSet): DataContext {
    val timestampProvider = createTimestampProvider(session, requestTimestampSet, actualTimestampSet)
    // This context has no parent and holds only the sessions and the timestamp data, so component
    // lookup and the extensions see request values alone.
    val timestampContext = CustomizedDataContext.withSnapshot(DataContext.EMPTY_CONTEXT, timestampProvider)
  
    val component = getContextComponent(session, timestampContext)
  
    val componentContext = DataManager.getInstance().getDataContext(component)
  
    // The timestamp provider is applied twice: once alone in timestampContext, and again here as
    // the outermost layer, so its keys also appear in the final context next to the component and
    // extension data.
    return Utils.createAsyncDataContext(
      CustomizedDataContext.withSnapshot(
        CustomizedDataContext.withSnapshot(componentContext) { sink ->
          val snapshot = object: DataSnapshot {
            // Extensions read from timestampContext, not from the component context, so they see
            // only the sessions and the timestamp values.
            override fun <T : Any?> get(key: DataKey<T>): T? = key.getData(timestampContext)
          }
  
          // Every registered extension writes into the same sink, in extension-list order.
          BackendActionDataProvider.EP_NAME.extensionList.forEach { provider ->
            provider.dataSnapshot(sink, snapshot)
          }
        },
        timestampProvider
      )
    )
  }

  private fun getContextComponent(session: ClientAppSession, timestampContext: DataContext): Component? {
    // The lookups are tried in this order and the first non-null one wins: explicit data id, then
    // notification, then control id, then the project's frame. The result is null if none of them
    // matches.
    return getContextComponentByDataId(session, timestampContext) ?:
           getNotificationContextComponent(session, timestampContext) ?:
           getContextComponentByControlId(session, timestampContext) ?:
           getProjectFrame(timestampContext)
  }

  private fun getContextComponentByDataId(session: ClientAppSession, timestampContext: DataContext): Component? {
    val context = BE_CONTEXT_ID_KEY.getData(timestampContext) ?: return null
    val component = ConverterStorage.getInstance(session).tryGetComponentByDataId(context.first) ?: return null
    // Without a point, the found component itself is used; with one, the deepest child under that
    // point is used, falling back to the component when no child is there.
    val point = context.second ?: return component
    return UIUtil.getDeepestComponentAt(component, point.x, point.y) ?: component
  }

  private fun getNotificationContextComponent(session: ClientAppSession, timestampContext: DataContext): Component? {
    return if (Notification.KEY.getData(timestampContext) != null) {
      // A notification action is given the notifications host's fake visible component as its
      // context component.
      BackendNotificationsHost.getInstance(session).fakeVisibleComponent
    }
    else {
      null
    }
  }

  private fun getContextComponentByControlId(session: ClientAppSession, timestampContext: DataContext): Component? {
    val componentId = RdPlatformDataKeys.CONTROL_ID.getData(timestampContext) ?: return null
    return ComponentIdProviders.tryGetComponentById(componentId, session)
  }

  private fun getProjectFrame(timestampContext: DataContext): Component? {
    val project = CommonDataKeys.PROJECT.getData(timestampContext) ?: return null
    return WindowManager.getInstance().getFrame(project)
  }

  private fun createTimestampProvider(session: ClientAppSession, requestTimestampSet: ActionTimestampSet, actualTimestampSet: ActionTimestampSet): DataSnapshotProvider {
    // A missing project timestamp gives a null projectId, which is still passed to
    // getProjectSession.
    val timestamp = requestTimestampSet.getTimestamp(ProjectTimestamp.NAME)
    val projectId = timestamp?.projectId
    val projectSession = getProjectSession(session, projectId)
    return object : DataSnapshotProvider {
      // Keyed by the request timestamp object, so values upgraded in one snapshot call are reused
      // by later snapshot calls on the same context.
      private val dataMap = ConcurrentHashMap<ActionTimestamp<*>, Any>()
      // Set by a failed or retry-requested upgrade and never reset, so every later snapshot call
      // is also reported through patchEngineFail.
      private var failed = false

      override fun dataSnapshot(sink: DataSink) {
        // The sessions are set before the failure check, so they are written even when timestamp
        // processing has failed.
        sink.set(BackendDataKeys.APP_SESSION, session)
        sink.set(BackendDataKeys.PROJECT_SESSION, projectSession)

        if (failed) {
          LOG.warn("Requesting snapshot for already failed DataContext")
          patchEngineFail("Requesting snapshot for already failed DataContext")
        }

        requestTimestampSet.allTimestamps.forEach { (dataId, requestTimestamp) ->
          // Only successfully upgraded data is cached
          val data = dataMap[requestTimestamp] ?: if (requestTimestamp is UpgradableTimestamp) {
            when (val result = requestTimestamp.upgrade(actualTimestampSet)) {
              is TimestampUpgradeResult.Success      -> result.timestamp.data?.also { dataMap[requestTimestamp] = it }
              is TimestampUpgradeResult.Failure      -> {
                failed = true
                if (LOG.isTraceEnabled) {
                  LOG.trace("Timestamp upgrade for $dataId failed")
                }

                patchEngineFail(result.message)
              }
              is TimestampUpgradeResult.RetryRequest -> {
                failed = true
                if (LOG.isTraceEnabled) {
                  LOG.trace("Timestamp upgrade for $dataId required a retry")
                }
                patchEngineRetry(result.message)
              }
              else                                   -> requestTimestamp.data
            }
          }
          else {
            requestTimestamp.data
          }

          // A key is created from the data id string; null data leaves that key unset.
          data?.let { sink.set(DataKey.create(dataId), data) }
        }
      }
    }
  }
}

/*
 * Computes the rearranged order and presentations of a request's actions, returning the dumped
 * update-session caches plus a top-level group built from that order. The work sits in a local
 * lambda. The lambda either runs directly or is handed to the ActionUpdaterInterceptor service
 * when a non-default implementation is installed. The result is null when the lambda rejects the
 * interceptor's action list.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionUpdaterInterceptor
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.actionSystem.impl.rearrangeByPromoters
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerEx
import com.jetbrains.rd.ide.model.ActionIdAndPresentationModel
import com.jetbrains.rd.ide.model.AsyncActionRearrangeRequest
import com.jetbrains.rd.ide.model.GroupIdAndChildrenModel

import kotlinx.coroutines.CoroutineScope

internal class RearrangeActionsRunner(
  private val requestActions: List<AnAction>,
  private val dataContext: DataContext,
  private val request: AsyncActionRearrangeRequest,
  private val host: BackendAsyncActionHost,
) {
  suspend operator fun invoke(scope: CoroutineScope, updateSession: SuspendingUpdateSession): Triple<List<ActionIdAndPresentationModel>, List<GroupIdAndChildrenModel>, List<GroupIdAndChildrenModel>>? {
    val place = request.place

    // Takes replacement actions from the interceptor, and an empty list means requestActions are
    // used. A non-empty list shorter than requestActions yields null: for example, 3 actions
    // against 5 requested.
    val original: suspend (List<AnAction>) -> Triple<List<ActionIdAndPresentationModel>, List<GroupIdAndChildrenModel>, List<GroupIdAndChildrenModel>>? = original@{ newActions ->
      if (newActions.isNotEmpty() && newActions.size < requestActions.size) {
        return@original null
      }

      // Reorders by promoters against the data context first, so the presentations and the
      // appended group follow the promoted order.
      val actions = rearrangeByPromoters(newActions.ifEmpty { requestActions }, dataContext)
      for (action in actions) {
        // Each presentation is requested so that the session caches hold it when they are dumped
        // below.
        updateSession.presentationEx(action)
      }
      updateSession.dumpUpdateSessionCaches(
        host.session, host.converter, host.options, null
      ).also { caches ->
        // the rearranged top-level actions are appended as a group with an empty id
        (caches.second as MutableList<GroupIdAndChildrenModel>)
          .add(GroupIdAndChildrenModel("", actions.mapNotNull { host.converter.createModel(it, host.options) }))
      }
    }


    // With the default interceptor the lambda runs at once with an empty list, which means it
    // works on requestActions.
    return if (ActionUpdaterInterceptor.isDefaultImpl()) {
      original(emptyList())
    }
    else {
      // Otherwise the service is fetched asynchronously from the application and given the lambda
      // with the request's actions, data context and place.
      val actionUpdaterInterceptor = (ApplicationManager.getApplication() as ComponentManagerEx).getServiceAsync(ActionUpdaterInterceptor::class.java)
      actionUpdaterInterceptor.runUpdateSessionForInputEvent(requestActions, dataContext, place, updateSession, original)
    }
  }

}

/*
 * Forwards a navigation request to navigateSuspending, suspending until that call completes.
 */
package com.jetbrains.rdserver.projectView

import com.jetbrains.codeWithMe.model.RdProjectViewNavigation

suspend fun BackendProjectViewPaneBinding.navigate(navigationRequest: RdProjectViewNavigation) {
  navigateSuspending(navigationRequest)
}

/*
 * Forwards a nullable node id to selectSuspending, which receives null unchanged.
 */
package com.jetbrains.rdserver.projectView

suspend fun BackendProjectViewPaneBinding.select(id: Int?) {
  selectSuspending(id)
}

/*
 * Int-id overload of expandById; awaits expandByIdSuspending and returns Unit.
 */
package com.jetbrains.rdserver.projectView

suspend fun BackendProjectViewPaneBinding.expandById(id: Int) {
  expandByIdSuspending(id)
}

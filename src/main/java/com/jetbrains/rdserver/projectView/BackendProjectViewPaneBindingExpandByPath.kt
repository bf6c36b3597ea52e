/*
 * Passes a path string to expandByPathSuspending and returns the Int it yields.
 */
package com.jetbrains.rdserver.projectView

suspend fun BackendProjectViewPaneBinding.expandByPath(path: String): Int = expandByPathSuspending(path)

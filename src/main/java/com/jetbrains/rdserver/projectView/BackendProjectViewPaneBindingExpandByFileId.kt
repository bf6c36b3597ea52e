/*
 * Forwards a file id to expandByIdSuspending and returns the Int it yields.
 */
package com.jetbrains.rdserver.projectView

import com.jetbrains.rd.ide.model.RdFileId

suspend fun BackendProjectViewPaneBinding.expandById(id: RdFileId): Int = expandByIdSuspending(id)

package com.jetbrains.rdserver.startup

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import org.jetbrains.annotations.ApiStatus

internal val DISPOSAL_STARTED: Key<Boolean?> = Key.create<Boolean?>("rd.session.disposal.started")

@get:ApiStatus.Internal
@set:ApiStatus.Internal
var Project.isRdLightBackend: Boolean
  get() = getUserData(rdLightProjectKey) ?: false
  set(value) { putUserData(rdLightProjectKey, value) }

/**
 * Reads the flag with false as the default when it was never set.
 */
val ClientAppSession.hasDisposalStarted: Boolean?
  get() = DISPOSAL_STARTED.get(this, false)

private val rdLightProjectKey = Key<Boolean>("rd.project.lightProject.backend")

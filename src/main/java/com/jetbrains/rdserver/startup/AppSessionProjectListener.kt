/*
 * Forwards the creation of the default project to registerDefaultProject, together with the app
 * session and lifetime captured when the listener was built.
 */
package com.jetbrains.rdserver.startup

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.DefaultProjectListener
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteAppSessionImpl

class AppSessionProjectListener(
  private val appSession: RemoteAppSessionImpl,
  private val lateAppSessionLifetime: LifetimeDefinition,
) : DefaultProjectListener {
  /**
   * Each call uses the same session and lifetime held by this instance.
   */
  override fun defaultProjectImplCreated(defaultProject: Project) {
    registerDefaultProject(appSession, lateAppSessionLifetime, defaultProject)
  }
}

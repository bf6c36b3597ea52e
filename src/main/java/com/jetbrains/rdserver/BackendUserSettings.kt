package com.jetbrains.rdserver

/**
 * Settings of the user that runs the host.
 */
object BackendUserSettings {
  /** The name of the operating system user the host runs as. */
  fun getHostUserName(): String = System.getProperty("user.name")
}

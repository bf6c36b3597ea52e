// Stand-in for the IDE platform: a named permission of a client.
package com.intellij.platform.ide.core.permissions

interface Permission {
  val id: String
}

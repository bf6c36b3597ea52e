// Stand-in for the IDE platform: the permission that only the owner of the host has.
package com.intellij.openapi.actionSystem.remoting

import com.intellij.platform.ide.core.permissions.Permission

val owner: Permission = object : Permission {
  override val id: String = "owner"

  override fun toString(): String = id
}

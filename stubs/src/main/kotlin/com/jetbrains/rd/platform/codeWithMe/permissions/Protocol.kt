// Stand-in for the protocol library's IDE integration: access requirements in their protocol form.
package com.jetbrains.rd.platform.codeWithMe.permissions

import com.jetbrains.rd.actions.AccessRequirements
import com.jetbrains.rd.actions.getTypeName
import com.jetbrains.rd.ide.model.AccessRequirementsModel

fun AccessRequirements.toProtocol(): AccessRequirementsModel =
  AccessRequirementsModel(isOwnerOnly, levels.associate { it.getTypeName() to it.ordinal })

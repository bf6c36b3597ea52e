// Stand-in for the protocol library's IDE integration: the access an action needs.
package com.jetbrains.rd.actions

/** An access level of some kind; its kind is named by [getTypeName]. */
interface AccessLevelMarker {
  val ordinal: Int
}

fun AccessLevelMarker.getTypeName(): String = javaClass.simpleName

/** Either the owner alone, or at least each of [levels] in its kind. */
class AccessRequirements private constructor(val isOwnerOnly: Boolean, val levels: List<AccessLevelMarker>) {
  override fun equals(other: Any?): Boolean = other is AccessRequirements && other.isOwnerOnly == isOwnerOnly && other.levels == levels

  override fun hashCode(): Int = levels.hashCode() * 31 + isOwnerOnly.hashCode()

  override fun toString(): String = if (isOwnerOnly) "Owner" else levels.joinToString(prefix = "AccessRequirements(", postfix = ")")

  companion object {
    @JvmField
    val Owner: AccessRequirements = AccessRequirements(true, emptyList())

    @JvmStatic
    fun of(vararg levels: AccessLevelMarker): AccessRequirements = AccessRequirements(false, levels.toList())
  }
}

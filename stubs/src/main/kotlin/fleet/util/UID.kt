// Stand-in for fleet's utilities: a unique id.
package fleet.util

data class UID(val id: String)

// Stand-in for the protocol library: printing of model values for logs.
package com.jetbrains.rd.util.string

/** The text of a value for logs; models print through their own toString. */
fun Any?.printToString(): String = when (this) {
  null -> "<null>"
  is Array<*> -> joinToString(prefix = "[", postfix = "]") { it.printToString() }
  is Collection<*> -> joinToString(prefix = "[", postfix = "]") { it.printToString() }
  else -> toString()
}

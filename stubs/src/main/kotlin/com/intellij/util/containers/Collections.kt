// Stand-in for the IDE platform: collection helpers.
package com.intellij.util.containers

/** Null when the list is empty. */
fun <T> List<T>.nullize(): List<T>? = ifEmpty { null }

/*
 * Holds an execution id and an optional selected location, which may be null.
 */
package com.jetbrains.rdserver.actions

data class TestSelection(val executionId: Long, val selectedLocation: String?)

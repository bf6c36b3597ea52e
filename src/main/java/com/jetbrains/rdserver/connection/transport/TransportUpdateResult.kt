package com.jetbrains.rdserver.connection.transport

/**
 * Whether a transport's index was accepted; [errorMessage] says why it was not.
 */
data class TransportUpdateResult(val isUpdated: Boolean, val errorMessage: String? = null)

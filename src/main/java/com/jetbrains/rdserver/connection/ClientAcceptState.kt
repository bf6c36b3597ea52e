/*
 * The four outcomes of a client connection decision, mapped to wire statuses elsewhere.
 */
package com.jetbrains.rdserver.connection

internal enum class ClientAcceptState {
  Accepted,
  Declined,
  Password,
  GuestLimit
}

// Stand-in for the split-connection library: the kinds of transport a client can connect over.
package com.intellij.platform.split.connection

enum class TransportType {
  DirectTcp,
  Peer2PeerQuic,
  WsRelay,
  TurnRelayQuic,
}

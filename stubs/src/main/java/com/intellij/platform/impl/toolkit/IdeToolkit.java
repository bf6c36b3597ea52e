// Stand-in for the IDE platform: the IDE's AWT toolkit, which keeps (by window) the peers that clients' toolkits made for windows.
package com.intellij.platform.impl.toolkit;

import java.awt.Window;
import java.util.Map;
import java.util.WeakHashMap;

public final class IdeToolkit {
  private static final IdeToolkit INSTANCE = new IdeToolkit();

  private final Map<Window, Object> peers = new WeakHashMap<>();
  private final IdeKeyboardFocusManagerPeer keyboardFocusManagerPeer = new IdeKeyboardFocusManagerPeer();

  private IdeToolkit() { }

  public static IdeToolkit getInstance() { return INSTANCE; }

  public synchronized void peerCreated(Window target, Object peer) { peers.put(target, peer); }

  public synchronized void peerDisposed(Window target, Object peer) { peers.remove(target, peer); }

  public IdeKeyboardFocusManagerPeer getKeyboardFocusManagerPeer() { return keyboardFocusManagerPeer; }
}

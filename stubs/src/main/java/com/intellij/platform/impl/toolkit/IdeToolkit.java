// Stand-in for the IDE platform: the IDE's AWT toolkit. Window, dialog, frame and robot peers come from the current client's toolkit; it keeps (by window) the peers made, registers them with AWT as live peers, and leaves the rest to the platform's toolkit.
package com.intellij.platform.impl.toolkit;

import com.intellij.idea.AppMode;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.client.ClientAppSession;
import com.intellij.openapi.client.ClientKind;
import com.intellij.openapi.client.ClientSessionsManager;
import java.awt.AWTException;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.SystemTray;
import java.awt.datatransfer.Clipboard;
import java.awt.font.TextAttribute;
import java.awt.im.InputMethodHighlight;
import java.awt.im.spi.InputMethodDescriptor;
import java.awt.peer.DesktopPeer;
import java.awt.peer.DialogPeer;
import java.awt.peer.FramePeer;
import java.awt.peer.MouseInfoPeer;
import java.awt.peer.RobotPeer;
import java.awt.peer.SystemTrayPeer;
import java.awt.peer.TaskbarPeer;
import java.awt.peer.TrayIconPeer;
import java.awt.peer.WindowPeer;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import javax.swing.SwingUtilities;
import sun.awt.HeadlessToolkit;
import sun.awt.LightweightFrame;
import sun.awt.PlatformGraphicsInfo;
import sun.awt.SunToolkit;
import sun.awt.datatransfer.DataTransferer;

/** Its desktop properties are its own (none): the platform's toolkit reads the X settings only as AWT's toolkit. */
public final class IdeToolkit extends SunToolkit {
  private static IdeToolkit detached;

  private final SunToolkit platform;
  private final Map<Window, Object> peers = new WeakHashMap<>();
  private final IdeKeyboardFocusManagerPeer keyboardFocusManagerPeer = new IdeKeyboardFocusManagerPeer();

  private IdeToolkit(SunToolkit platform) { this.platform = platform; }

  /** Makes this AWT's toolkit, around the platform's own; done before anything starts AWT, on a host with a display. */
  public static void install() throws ReflectiveOperationException {
    Field field = Toolkit.class.getDeclaredField("toolkit");
    field.setAccessible(true);
    synchronized (Toolkit.class) {
      Object current = field.get(null);
      if (current instanceof IdeToolkit) return;
      if (current != null) throw new IllegalStateException("AWT has started with " + current);
      field.set(null, new IdeToolkit((SunToolkit)PlatformGraphicsInfo.createToolkit()));
    }
  }

  /** AWT's toolkit when it is this one; else (a host without a display) one that only keeps peers and focus. */
  public static synchronized IdeToolkit getInstance() {
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    if (toolkit instanceof IdeToolkit ide) return ide;
    if (detached == null) detached = new IdeToolkit((SunToolkit)(toolkit instanceof HeadlessToolkit h ? h.getUnderlyingToolkit() : toolkit));
    return detached;
  }

  /** AWT counts a client's window peer as live, as any toolkit's: its event thread stays while the window is there. */
  public synchronized void peerCreated(Window target, Object peer) {
    peers.put(target, peer);
    targetCreatedPeer(target, peer);
  }

  public synchronized void peerDisposed(Window target, Object peer) {
    peers.remove(target, peer);
    targetDisposedPeer(target, peer);
  }

  private synchronized boolean isClientWindow(Window window) { return peers.containsKey(window); }

  /** The current client's toolkit; on a remote development host the local client's windows are the controller's (else any remote client's). */
  private static ClientToolkit clientToolkit() {
    ClientToolkit toolkit = ApplicationManager.getApplication().getService(ClientToolkit.class);
    if (toolkit != null || !AppMode.isRemoteDevHost()) return toolkit;
    for (ClientKind kind : new ClientKind[]{ClientKind.CONTROLLER, ClientKind.REMOTE}) {
      for (ClientAppSession session : ClientSessionsManager.getAppSessions(kind)) {
        ClientToolkit remote = session.getService(ClientToolkit.class);
        if (remote != null) return remote;
      }
    }
    return null;
  }

  @Override
  public WindowPeer createWindow(Window target) {
    ClientToolkit toolkit = clientToolkit();
    return toolkit != null ? toolkit.createWindow(target) : platform.createWindow(target);
  }

  @Override
  public DialogPeer createDialog(Dialog target) {
    ClientToolkit toolkit = clientToolkit();
    return toolkit != null ? toolkit.createDialog(target) : platform.createDialog(target);
  }

  @Override
  public FramePeer createFrame(Frame target) {
    ClientToolkit toolkit = clientToolkit();
    return toolkit != null ? toolkit.createFrame(target) : platform.createFrame(target);
  }

  @Override
  public RobotPeer createRobot(GraphicsDevice screen) throws AWTException {
    ClientToolkit toolkit = clientToolkit();
    return toolkit != null ? toolkit.createRobot(screen) : platform.createRobot(screen);
  }

  @Override
  public IdeKeyboardFocusManagerPeer getKeyboardFocusManagerPeer() { return keyboardFocusManagerPeer; }

  /** Swing paints each window into a buffer of its own, which a client's peer hands on as drawing commands. */
  @Override
  public boolean useBufferPerWindow() { return true; }

  /** None for a client's windows: their text input comes from the client (the platform's input method works on its own peers only). */
  @Override
  public InputMethodDescriptor getInputMethodAdapterDescriptor() { return null; }

  @Override
  public void grab(Window window) {
    if (!isClientWindow(window)) platform.grab(window);
  }

  @Override
  public void ungrab(Window window) {
    if (!isClientWindow(window)) platform.ungrab(window);
  }

  /** Nothing native to wait for: a client's windows get their events from the client. */
  @Override
  protected boolean syncNativeQueue(long timeout) { return false; }

  @Override
  public boolean areExtraMouseButtonsEnabled() { return platform.areExtraMouseButtonsEnabled(); }

  @Override
  public int getNumberOfButtons() { return platform.getNumberOfButtons(); }

  @Override
  public Dimension getScreenSize() { return platform.getScreenSize(); }

  @Override
  public boolean isModalityTypeSupported(Dialog.ModalityType modalityType) { return platform.isModalityTypeSupported(modalityType); }

  @Override
  public boolean isModalExclusionTypeSupported(Dialog.ModalExclusionType exclusionType) { return platform.isModalExclusionTypeSupported(exclusionType); }

  @Override
  public boolean isAlwaysOnTopSupported() { return platform.isAlwaysOnTopSupported(); }

  @Override
  public boolean isWindowOpacitySupported() { return platform.isWindowOpacitySupported(); }

  @Override
  public boolean isWindowShapingSupported() { return platform.isWindowShapingSupported(); }

  @Override
  public boolean isWindowTranslucencySupported() { return platform.isWindowTranslucencySupported(); }

  @Override
  public boolean isTranslucencyCapable(GraphicsConfiguration gc) { return platform.isTranslucencyCapable(gc); }

  @Override
  public Dimension getBestCursorSize(int preferredWidth, int preferredHeight) { return platform.getBestCursorSize(preferredWidth, preferredHeight); }

  @Override
  public int getMaximumCursorColors() { return platform.getMaximumCursorColors(); }

  @Override
  public boolean getLockingKeyState(int keyCode) { return platform.getLockingKeyState(keyCode); }

  @Override
  public void setLockingKeyState(int keyCode, boolean on) { platform.setLockingKeyState(keyCode, on); }

  /** The platform's pointer; a client's window is under it when the client's pointer is in that window. */
  @Override
  public MouseInfoPeer getMouseInfoPeer() {
    MouseInfoPeer peer = platform.getMouseInfoPeer();
    return new MouseInfoPeer() {
      @Override
      public int fillPointWithCoords(Point point) { return peer.fillPointWithCoords(point); }

      @Override
      public boolean isWindowUnderMouse(Window window) {
        if (!isClientWindow(window)) return peer.isWindowUnderMouse(window);
        Component under = IdeMouseInfoPeer.getComponentUnderCursor();
        return under != null && (under == window || SwingUtilities.getWindowAncestor(under) == window);
      }
    };
  }

  @Override
  public int getScreenResolution() { return platform.getScreenResolution(); }

  @Override
  public void sync() { platform.sync(); }

  @Override
  public void beep() { platform.beep(); }

  @Override
  public Clipboard getSystemClipboard() { return platform.getSystemClipboard(); }

  @Override
  public Clipboard getSystemSelection() { return platform.getSystemSelection(); }

  @Override
  public DataTransferer getDataTransferer() { return platform.getDataTransferer(); }

  @Override
  public PrintJob getPrintJob(Frame frame, String title, Properties properties) { return platform.getPrintJob(frame, title, properties); }

  @Override
  public Map<TextAttribute, ?> mapInputMethodHighlight(InputMethodHighlight highlight) { return platform.mapInputMethodHighlight(highlight); }

  @Override
  public FramePeer createLightweightFrame(LightweightFrame target) { return platform.createLightweightFrame(target); }

  @Override
  public TrayIconPeer createTrayIcon(TrayIcon target) throws AWTException { return platform.createTrayIcon(target); }

  @Override
  public SystemTrayPeer createSystemTray(SystemTray target) { return platform.createSystemTray(target); }

  @Override
  public boolean isTraySupported() { return platform.isTraySupported(); }

  @Override
  public boolean isDesktopSupported() { return platform.isDesktopSupported(); }

  @Override
  public DesktopPeer createDesktopPeer(Desktop target) { return platform.createDesktopPeer(target); }

  @Override
  public boolean isTaskbarSupported() { return platform.isTaskbarSupported(); }

  @Override
  public TaskbarPeer createTaskbarPeer(Taskbar target) { return platform.createTaskbarPeer(target); }
}

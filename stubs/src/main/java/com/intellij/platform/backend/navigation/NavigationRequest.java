// Stand-in for the IDE platform: a navigation worked out ahead of going there: a file and an offset, or something that navigates itself.
package com.intellij.platform.backend.navigation;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

public final class NavigationRequest {
  private final VirtualFile file;
  private final int offset;
  private final Navigatable navigatable;

  private NavigationRequest(VirtualFile file, int offset, Navigatable navigatable) {
    this.file = file;
    this.offset = offset;
    this.navigatable = navigatable;
  }

  /** Opens the file, at the offset unless it is negative. */
  public static NavigationRequest sourceRequest(VirtualFile file, int offset) { return new NavigationRequest(file, offset, null); }

  /** Leaves the navigation to the navigatable. */
  public static NavigationRequest rawRequest(Navigatable navigatable) { return new NavigationRequest(null, -1, navigatable); }

  /** The file of a source request, else null. */
  public VirtualFile getFile() { return file; }

  public int getOffset() { return offset; }

  /** The navigatable of a raw request, else null. */
  public Navigatable getNavigatable() { return navigatable; }
}

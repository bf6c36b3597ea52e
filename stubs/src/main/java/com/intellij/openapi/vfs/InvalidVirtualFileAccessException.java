// Stand-in for the IDE platform: thrown on access to a file that is no longer valid.
package com.intellij.openapi.vfs;

public class InvalidVirtualFileAccessException extends RuntimeException {
  public InvalidVirtualFileAccessException(VirtualFile file) { super("Accessing invalid virtual file: " + file.getUrl()); }
}

// Stand-in for the IDE platform: a file revision from version control.
package com.intellij.openapi.vcs.vfs;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class VcsVirtualFile extends VirtualFile { }

// Stand-in for the IDE platform: how a virtual file is named in calls between backend and frontend.
package com.intellij.ide.vfs

import com.intellij.openapi.vfs.VirtualFile

data class VirtualFileId(val url: String)

fun VirtualFile.rpcId(): VirtualFileId = VirtualFileId(url)

// Stand-in for the protocol library's language integration: file types to their protocol form.
package com.jetbrains.rd.lang

import com.intellij.openapi.fileTypes.FileType
import com.jetbrains.codeWithMe.model.RdFileTypeModel

fun FileType.toModel(): RdFileTypeModel = RdFileTypeModel(name, defaultExtension, isBinary)

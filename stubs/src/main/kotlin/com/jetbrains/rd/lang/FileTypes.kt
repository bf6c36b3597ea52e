// Stand-in for the protocol library's IDE integration: file types to their protocol models.
package com.jetbrains.rd.lang

import com.intellij.openapi.fileTypes.FileType
import com.jetbrains.codeWithMe.model.FileTypeModel

fun FileType.toModel(): FileTypeModel = FileTypeModel(name, isBinary)

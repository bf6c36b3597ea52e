// Stand-in for the IDE platform: the application as a top-level value.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: Application get() = ApplicationManager.getApplication()

@JvmName("applicationOf")
fun getApplication(): Application = ApplicationManager.getApplication()

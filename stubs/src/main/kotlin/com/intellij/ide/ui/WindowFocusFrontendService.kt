// Stand-in for the IDE platform: whether the frontend's window has the focus, for what runs under it.
package com.intellij.ide.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service

@Service
class WindowFocusFrontendService {
  @Volatile
  var isFrontendFocused: Boolean = false
    private set

  /** Runs [action] with the frontend's focus state set to [frontendFocused], then restores it. */
  fun <T> performActionWithFocus(frontendFocused: Boolean, action: () -> T): T {
    val before = isFrontendFocused
    isFrontendFocused = frontendFocused
    try {
      return action()
    }
    finally {
      isFrontendFocused = before
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(): WindowFocusFrontendService = ApplicationManager.getApplication().getService(WindowFocusFrontendService::class.java)
  }
}

package com.jetbrains.rdserver.rdPatchHandlers

import com.intellij.openapi.application.AccessToken
import com.intellij.openapi.extensions.ExtensionPointName

/** Hands out a token held while a client's patch is applied, and finished after it. */
interface BackendPatchAccessTokenProvider {
  companion object {
    val EP_NAME: ExtensionPointName<BackendPatchAccessTokenProvider> = ExtensionPointName("com.intellij.rdserver.patchAccessTokenProvider")
  }

  /**
   * Called once per patch; the caller finishes the returned token after applying, so do not finish
   * it here.
   */
  fun getToken(context: BackendRdPatchContext): AccessToken
}

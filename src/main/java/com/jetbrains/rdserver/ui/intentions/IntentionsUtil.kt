package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionActionDelegate
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.ide.model.popups.RdIntentionPreviewHtml
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import java.util.concurrent.atomic.AtomicInteger

/**
 * One logger for every file of this package, so their log lines can be enabled or filtered
 * together under one category.
 */
internal val LOG = Logger.getInstance("#com.jetbrains.rdserver.ui.intentions")

/** Ids of the items of the Alt+Enter menus sent to clients, unique on this host. */
internal val idCounter = AtomicInteger()

/** The preview as the client shows it; null for a kind the client cannot show, and for no preview. */
fun IntentionPreviewInfo.toRd(): RdIntentionPreviewInfo? = when (this) {
  is IntentionPreviewInfo.Html -> RdIntentionPreviewHtml(content)
  else -> null
}

/** What identifies the kind of the action, whatever it wraps: the same in every context and locale. */
fun IntentionAction.getPersistentStringId(): String = IntentionActionDelegate.unwrap(this).familyName

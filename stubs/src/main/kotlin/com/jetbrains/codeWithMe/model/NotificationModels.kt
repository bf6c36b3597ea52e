// Stand-in for the generated protocol models: the host's notifications and notification groups shown on a client.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.model.RdProjectId

enum class RdNotificationType { INFORMATION, WARNING, ERROR, IDE_UPDATE }

enum class RdNotificationDisplayType { NONE, BALLOON, STICKY_BALLOON, TOOL_WINDOW }

data class RdNotificationGroupModel(
  val id: String,
  val displayType: RdNotificationDisplayType,
  val isLogByDefault: Boolean,
  val toolWindowId: String?,
  val isHideFromSettings: Boolean,
  val title: String?,
)

/** A link in a notification's text that the client clicked. */
data class RdNotificationHyperlink(val url: String?, val desc: String?)

class NewNotificationModel(
  val projectId: RdProjectId?,
  val title: String,
  val content: String,
  val type: RdNotificationType,
  val groupId: String,
  val isImportant: Boolean,
  val isSuggestion: Boolean,
  val isImportantSuggestion: Boolean,
  val isShowingPopupSuppressed: Boolean,
  val icon: IconModel?,
  val actions: List<ActionRegistrationModel>,
  val toolWindowId: String?,
  val creationTime: Long,
) : RdBindableBase() {
  val isExpired = bindableChild("isExpired", RdProperty(false))
  val messageHyperlinkActivated = bindableChild("messageHyperlinkActivated", RdSignal<RdNotificationHyperlink>())
}

class NewNotificationsModel : RdExtBase() {
  val notifications = bindableChild("notifications", RdMap<Int, NewNotificationModel>())
  val notificationsGroups = bindableChild("notificationsGroups", RdMap<String, RdNotificationGroupModel>())
}

val IProtocol.newNotificationsModel: NewNotificationsModel get() = getOrCreateExtension(NewNotificationsModel::class) { NewNotificationsModel() }

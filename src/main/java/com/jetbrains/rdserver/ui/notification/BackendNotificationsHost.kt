/*
 * Mirrors backend IDE notifications to a remote client through the session protocol model.
 * sendNotification gives each notification a new id and converts it to a protocol model. It
 * publishes the model under that id and ties a nested lifetime to it. Expiry on either side, or
 * the client removing the id, ends that lifetime, which clears the id from both the local map and
 * the protocol map. Group metadata is pushed before any notification that names it, and syncGroups
 * pushes it in bulk. SessionListener starts syncGroups for remote controller sessions and replays
 * Action Center notifications to controller project sessions.
 */
package com.jetbrains.rdserver.ui.notification

import com.intellij.notification.ActionCenter
import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.notification.impl.NotificationsConfigurationImpl
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.util.launchOnUiAllowInlining
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.NewNotificationModel
import com.jetbrains.codeWithMe.model.RdNotificationGroupModel
import com.jetbrains.codeWithMe.model.newNotificationsModel
import com.jetbrains.rd.actions.toBeModel
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.ui.BackendNotificationFilter
import java.net.MalformedURLException
import java.net.URL
import javax.swing.JPanel
import javax.swing.event.HyperlinkEvent

class BackendNotificationsHost(private val session: ClientAppSession) : LifetimedService() {
  companion object {
    const val REMOTE_NOTIFICATIONS_GROUP = "RemoteNotificationsGroup"
    private val LOG = logger<BackendNotificationsHost>()
    /**
     * Filters consulted by sendNotification; if any filter's blockNotification returns true for
     * the notification, session and project, it is never sent and consumes no id.
     */
    val EP_NAME: ExtensionPointName<BackendNotificationFilter> = ExtensionPointName.create("com.intellij.rdserver.notificationFilter")

    fun getInstance(session: ClientAppSession): BackendNotificationsHost =
      session.getService(BackendNotificationsHost::class.java)
      ?: error("Can't find service for $session")

    /**
     * The Throwable only captures the caller's stack trace for the log; the client then receives a
     * generic error notification in the remote group.
     */
    fun showNotImplementedNotification(session: ClientSession, logReason: String = "Something went wrong") {
      LOG.warn("$logReason, showing notification instead", Throwable())
      val notification = Notification(
        REMOTE_NOTIFICATIONS_GROUP,
        SplitBackendBundle.message("notification.not.implemented"),
        NotificationType.ERROR
      )
      notification.notifyClient(session)
    }
  }

  /**
   * Marked as showing through UIUtil without being placed in any hierarchy shown here, so code
   * that checks whether a component is showing treats it as displayed.
   */
  val fakeVisibleComponent: JPanel by lazy { JPanel().apply { UIUtil.markAsShowing(this, true) } }

  /**
   * Maps protocol ids to live notifications for getNotification; an entry is removed when that
   * notification's lifetime terminates.
   */
  private val knownNotifications = HashMap<Int, Notification>()
  /**
   * Ids start at 0 and grow by one for each notification that passes the filters, so an id is not
   * reused within one service instance.
   */
  private var notificationIdCounter = 0

  /**
   * Lazy, so the session protocol is only touched on first use.
   */
  private val newNotificationsModel by lazy {
    session.protocol.newNotificationsModel
  }

  /**
   * Sends the model of each group that has stored settings and is currently registered, then keeps
   * following group registration.
   */
  fun syncGroups() {
    val settings = NotificationsConfigurationImpl.getInstanceImpl().allSettings
    val groupManager = NotificationGroupManager.getInstance()
    for (setting in settings) {
      groupManager.getNotificationGroup(setting.groupId)?.let { ensureGroupModelIsSent(it) }
    }

    // Groups registered or removed after the initial sync are mirrored to the client while the service lives.
    NotificationGroup.addGroupListener(serviceLifetime.createNestedDisposable()) { groupId, added ->
      if (added) {
        NotificationGroupManager.getInstance().getNotificationGroup(groupId)?.let { ensureGroupModelIsSent(it) }
      }
      else {
        newNotificationsModel.notificationsGroups.remove(groupId)
      }
    }
  }

  fun sendNotification(notification: Notification, project: Project?) {
    if (EP_NAME.findFirstSafe { it.blockNotification(notification, session, project) } != null) {
      return
    }

    // Owns every subscription and protocol object for this one notification, and ends with the
    // service at the latest.
    val notificationLifetime = serviceLifetime.createNested()


    val notificationId = notificationIdCounter++

    val suppressShowingAnyPopups = BackendNotificationsTracker.getInstance(session).wasShown(notification)
    // Popups are suppressed for a notification the tracker already saw, for example one replayed
    // to a newly opened project session.
    val notificationModel = convertNotification(project?.getRdProjectId(), notification, notificationLifetime, suppressShowingAnyPopups)

    // The group model is already sent inside convertNotification, so the client can resolve
    // groupId when this entry arrives.
    newNotificationsModel.notifications[notificationId] = notificationModel

    BackendNotificationsTracker.getInstance(session).markAsShown(notification)
    knownNotifications[notificationId] = notification

    // The client dismissing the entry removes its id from the map, which ends this notification's
    // lifetime.
    newNotificationsModel.notifications.adviseAddRemove(notificationLifetime) { op, id, _ ->
      if (op == AddRemove.Remove && id == notificationId) {
        notificationLifetime.terminate()
      }
    }

    // Backend expiry is propagated to the client on the UI thread under the notification lifetime,
    // then the lifetime ends.
    notification.whenExpired { notificationLifetime.launchOnUiAllowInlining { notificationModel.isExpired.set(true); notificationLifetime.terminate() } }

    // Expiry set by the client expires the backend notification as well.
    notificationModel.isExpired.advise(notificationLifetime) { expired ->
      if (expired) {
        notification.expire()
        notificationLifetime.terminate()
      }
    }

    // Cleanup for every way the lifetime can end; if the client already removed the id, the remove
    // here finds nothing.
    notificationLifetime.onTermination {
      knownNotifications.remove(notificationId)
      newNotificationsModel.notifications.remove(notificationId)
    }
  }

  private fun convertNotification(projectId: RdProjectId?, notification: Notification, notificationLifetime: Lifetime,
                                  suppressShowingAnyPopups: Boolean): NewNotificationModel {

    NotificationGroupManager.getInstance().getNotificationGroup(notification.groupId)?.let { ensureGroupModelIsSent(it) }

    // Actions for which toBeModel returns null are dropped. A client hyperlink click reaches the
    // notification listener as an ACTIVATED event whose source is the notification.
    return NewNotificationModel(
      projectId = projectId,
      title = notification.title,
      content = notification.content,
      type = notification.type.toProtocol(),
      groupId = notification.groupId,
      isImportant = notification.isImportant,
      isSuggestion = notification.isSuggestionType,
      isImportantSuggestion = notification.isImportantSuggestion,
      isShowingPopupSuppressed = notification.isShowingPopupSuppressed || suppressShowingAnyPopups,
      icon = notification.icon?.toModel(),
      actions = notification.actions.mapNotNull { action -> convertAction(action, notificationLifetime) },
      toolWindowId = notification.toolWindowId,
      creationTime = notification.timestamp
    ).also { model ->
      model.messageHyperlinkActivated.advise(notificationLifetime) { data ->
        notification.listener?.hyperlinkUpdate(
          notification,
          HyperlinkEvent(notification, HyperlinkEvent.EventType.ACTIVATED, data.url.toUrl(), data.desc)
        )
      }
    }
  }

  /**
   * Null input and malformed text both give null, so a description such as "open-settings" still
   * reaches the listener through desc while the URL is null.
   */
  private fun String?.toUrl(): URL? {
    if (this == null) {
      return null
    }
    return try {
      URL(this)
    }
    catch (e: MalformedURLException) {
      null
    }
  }


  /**
   * Keyed by displayId; computeIfAbsent makes repeated calls for the same group send its model
   * only once.
   */
  private fun ensureGroupModelIsSent(group: NotificationGroup) {
    val groupId = group.displayId
    val groupModels = newNotificationsModel.notificationsGroups
    groupModels.computeIfAbsent(groupId) {
      RdNotificationGroupModel(
        groupId,
        group.displayType.toModel(),
        group.isLogByDefault,
        group.toolWindowId,
        group.isHideFromSettings,
        NotificationGroup.getGroupTitle(groupId)
      )
    }
  }

  private fun convertAction(action: AnAction, notificationLifetime: Lifetime): ActionRegistrationModel? {
    return action.toBeModel(notificationLifetime, session)
  }

  /**
   * Returns null for unknown ids and for ids whose lifetime has already terminated.
   */
  fun getNotification(notificationId: Int): Notification? {
    return knownNotifications[notificationId]
  }

  class SessionListener : RemoteClientSessionListener {
    override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) {
      // Only the controller's project session receives the replay of notifications already in the
      // Action Center.
      if (session.isController) {
        for (notification in ActionCenter.getNotifications(session.project)) {
          notification.notifyClient(session)
        }
      }
    }

    override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
      // Local and non-controller app sessions get no group sync.
      if (session.isController && !session.isLocal) {
        getInstance(session).syncGroups()
      }
    }
  }
}

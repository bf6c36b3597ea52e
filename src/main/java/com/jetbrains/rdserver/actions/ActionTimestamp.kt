package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.ActionTimestampSetModel

/** Names a kind of timestamp; the name is also the data key under which the timestamp's data goes. */
class ActionTimestampKey<T, M>(val name: String)

/**
 * What the client saw when it invoked an action, as sent in [model]; [data] is what the action's data
 * context gets for it (the model itself unless the timestamp resolves it to a host object).
 */
abstract class ActionTimestamp<M>(val key: ActionTimestampKey<*, M>, val model: M) {
  open val data: Any? get() = model
}

/** A timestamp taken at an older state (e.g. a document version) that must be carried to the current one. */
abstract class UpgradableTimestamp<M>(key: ActionTimestampKey<*, M>, model: M) : ActionTimestamp<M>(key, model) {
  /**
   * Answers with the timestamp carried to the state in actualSet, or with why it cannot be
   * carried.
   */
  abstract fun upgrade(actualSet: ActionTimestampSet): TimestampUpgradeResult
}

sealed class TimestampUpgradeResult {
  class Success(val timestamp: ActionTimestamp<*>) : TimestampUpgradeResult()

  /** The context is gone: the action cannot run. */
  class Failure(val message: String) : TimestampUpgradeResult()

  /** The client's state is too far behind: it should send the request again. */
  class RetryRequest(val message: String) : TimestampUpgradeResult()
}

/** Timestamps by key name; a later one replaces an earlier one of the same name. */
class ActionTimestampSet(vararg timestamps: ActionTimestamp<*>) {
  /**
   * associateBy keeps the last element for a repeated key, so of two timestamps with one name the
   * later wins. merge relies on this: the other set's entries replace this set's.
   */
  val allTimestamps: Map<String, ActionTimestamp<*>> = timestamps.associateBy { it.key.name }

  /**
   * The cast is unchecked. The key's T is taken to match whatever is stored under its name, so a
   * mismatch fails only where the result is used.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T, M> getTimestamp(key: ActionTimestampKey<T, M>): T? = allTimestamps[key.name] as T?

  fun merge(other: ActionTimestampSet): ActionTimestampSet =
    if (other.allTimestamps.isEmpty()) this else ActionTimestampSet(*(allTimestamps + other.allTimestamps).values.toTypedArray())

  companion object {
    // Shared empty set. merge with an empty other returns this same instance rather than a copy.
    val EMPTY = ActionTimestampSet()
  }
}

/** Makes timestamps of one kind from a host data context, or from the models the client sent. */
interface BackendActionTimestampProvider {
  fun createSet(dataContext: DataContext): ActionTimestampSet

  fun createSet(setModel: ActionTimestampSetModel): ActionTimestampSet

  companion object {
    /**
     * This id must match the extension point declared for plugins, or no provider is found.
     */
    val EP: ExtensionPointName<BackendActionTimestampProvider> = ExtensionPointName.create("com.intellij.rdserver.backendActionTimestampProvider")
  }
}

/** Compares the timestamps a request carried with those the host finds now; null when it has no opinion. */
interface BackendActionTimestampValidator {
  /**
   * A non-null result decides for this request, whether that is success, failure or retry.
   */
  fun validate(session: ClientAppSession, actionId: String, requestSet: ActionTimestampSet, actualSet: ActionTimestampSet): TimestampUpgradeResult?

  companion object {
    val EP: ExtensionPointName<BackendActionTimestampValidator> = ExtensionPointName.create("com.intellij.rdserver.backendActionTimestampValidator")
  }
}

/*
 * Converts IDE build events into protocol model objects so the build view can be sent over the
 * protocol. Every model carries numeric ids instead of the event's arbitrary id objects, through
 * the ThreadSafeIdHolder service. The id of the enclosing build is passed in and stamped onto each
 * event's model. Small private helpers convert results, message kinds, navigatables and build
 * descriptors into their protocol forms.
 */
package com.jetbrains.rdserver.build

import com.intellij.build.BuildDescriptor
import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.FileNavigatable
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.EventResult
import com.intellij.build.events.FailureResult
import com.intellij.build.events.FinishBuildEvent
import com.intellij.build.events.FinishEvent
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.OutputBuildEvent
import com.intellij.build.events.ProgressBuildEvent
import com.intellij.build.events.SkippedResult
import com.intellij.build.events.StartBuildEvent
import com.intellij.build.events.StartEvent
import com.intellij.build.events.SuccessResult
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import com.jetbrains.rd.ide.model.BuildDescriptorModel
import com.jetbrains.rd.ide.model.BuildEventModel
import com.jetbrains.rd.ide.model.BuildResultKindModel
import com.jetbrains.rd.ide.model.FilePositionModel
import com.jetbrains.rd.ide.model.FinishBuildEventModel
import com.jetbrains.rd.ide.model.FinishEventModel
import com.jetbrains.rd.ide.model.MessageEventKind
import com.jetbrains.rd.ide.model.MessageEventModel
import com.jetbrains.rd.ide.model.OutputBuildEventModel
import com.jetbrains.rd.ide.model.PlainBuildEventModel
import com.jetbrains.rd.ide.model.ProgressBuildEventModel
import com.jetbrains.rd.ide.model.StartBuildEventModel
import com.jetbrains.rd.ide.model.StartEventModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.platform.codeWithMe.ThreadSafeIdHolder

/**
 * The same buildId should be passed for every event of one build so that all its models share one
 * build id. The consoleTextControlId is used only when the event is a StartBuildEvent.
 */
fun BuildEvent.toProtocolModel(project: Project, buildId: Any, consoleTextControlId: TextControlId? = null): BuildEventModel {
    // A when takes the first branch that matches. So the build-level start and finish types are
    // tested before the general StartEvent and FinishEvent. That way a build start keeps its
    // descriptor and console id. A MessageEvent is the only branch that requires a parent: a null
    // parentId is logged as an error and mapped as the id of 0.
    val model = when(val event = this) {
        is StartBuildEvent -> StartBuildEventModel(
            toProtocolModel(event.buildDescriptor, project),
            consoleTextControlId,
            project.getId(buildId),
            project.getId(event.id),
            event.parentId?.let { project.getId(it) },
            event.eventTime,
            event.message,
        )
        is StartEvent -> StartEventModel(
            project.getId(buildId),
            project.getId(event.id),
            event.parentId?.let { project.getId(it) },
            event.eventTime,
            event.message,
        )
        is FinishBuildEvent -> FinishBuildEventModel(
            event.result.toProtocolModel(),
            project.getId(buildId),
            project.getId(event.id),
            event.parentId?.let { project.getId(it) },
            event.eventTime,
            event.message,
        )
        is FinishEvent -> FinishEventModel(
            event.result.toProtocolModel(),
            project.getId(buildId),
            project.getId(event.id),
            event.parentId?.let { project.getId(it) },
            event.eventTime,
            event.message
        )
        is MessageEvent -> MessageEventModel(
            event.kind.toProtocolModel(),
            event.group,
            event.getNavigatable(project)?.toProtocolModel(),
            event.result.details,
            project.getId(buildId),
            project.getId(event.id),
            project.getId(logIfNull(event.parentId, 0)),
            event.eventTime,
            event.message,
        )
        is OutputBuildEvent -> OutputBuildEventModel(
            event.isStdOut,
            project.getId(buildId),
            project.getId(event.id),
            event.parentId?.let { project.getId(it) },
            event.eventTime,
            event.message
        )
        is ProgressBuildEvent -> ProgressBuildEventModel(
            event.total,
            event.progress,
            event.unit,
            project.getId(buildId),
            project.getId(event.id),
            event.parentId?.let { project.getId(it) },
            event.eventTime,
            event.message
        )
        else -> {
            // Any other event type keeps only its ids, time and message, and loses any
            // type-specific data.
            PlainBuildEventModel(
                project.getId(buildId),
                project.getId(event.id),
                event.parentId?.let { project.getId(it) },
                event.eventTime,
                event.message
            )
        }
    }

    return model
}

// Maps an arbitrary build object id to a numeric protocol id
private fun Project.getId(value: Any): Long = service<ThreadSafeIdHolder>().getId(value)

/**
 * Only a FileNavigatable that has a file descriptor yields a position (path, line, column). Any
 * other navigatable, or a missing descriptor, gives null, so the message model has no location.
 */
private fun Navigatable.toProtocolModel() = if (this is FileNavigatable) {
    fileDescriptor?.let { FilePositionModel(it.file.path, it.line, it.column) }
} else null

/**
 * This maps all five kinds with no else branch, so adding a new kind to the enum stops compilation
 * until it is mapped here.
 */
private fun MessageEvent.Kind.toProtocolModel() = when (this) {
    MessageEvent.Kind.ERROR -> MessageEventKind.Error
    MessageEvent.Kind.WARNING -> MessageEventKind.Warning
    MessageEvent.Kind.STATISTICS -> MessageEventKind.Statistics
    MessageEvent.Kind.INFO -> MessageEventKind.Info
    MessageEvent.Kind.SIMPLE -> MessageEventKind.Simple
}

/**
 * Results that are not success, failure or skipped, such as a custom EventResult, are sent as
 * Other.
 */
private fun EventResult.toProtocolModel() = when (this) {
    is SuccessResult -> BuildResultKindModel.Success
    is FailureResult -> BuildResultKindModel.Failure
    is SkippedResult -> BuildResultKindModel.Skipped
    else -> BuildResultKindModel.Other
}

/**
 * The three tool-window flags are known only for a DefaultBuildDescriptor. Any other descriptor
 * sends null for all three, leaving the choice to the receiver.
 */
private fun toProtocolModel(descriptor: BuildDescriptor, project: Project) = BuildDescriptorModel(
    project.getId(descriptor.id),
    descriptor.title,
    descriptor.workingDir,
    descriptor.startTime,
    (descriptor as? DefaultBuildDescriptor)?.isActivateToolWindowWhenAdded,
    (descriptor as? DefaultBuildDescriptor)?.isActivateToolWindowWhenFailed,
    (descriptor as? DefaultBuildDescriptor)?.isAutoFocusContent
)

/**
 * Returns the value unchanged when present. When it is null, this logs an error under the
 * BuildHost logger and falls back to the default instead of failing. For example, a MessageEvent
 * whose parentId is null gets its parent id from getId(0).
 */
private fun <T> logIfNull(value: T?, defaultValue: T): T {
    return if (value == null) {
        Logger.getInstance(BuildHost::class.java).error("Value must be not null")
        defaultValue
    } else
        value
}

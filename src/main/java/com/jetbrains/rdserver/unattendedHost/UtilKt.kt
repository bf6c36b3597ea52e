/*
 * Looks up the controller client session for the application or for a project through
 * ClientSessionsManager. The OrNull forms return the first CONTROLLER session or null. The other
 * forms throw IllegalStateException, with the current ClientId in its message, when there is none.
 * The @JvmName functions expose the same lookups to Java.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project

/**
 * If several controller sessions exist, the first in the manager's list is used.
 */
val Application.controllerSessionOrNull: ClientAppSession?
  get() = ClientSessionsManager.getAppSessions(ClientKind.CONTROLLER).firstOrNull()

val Application.controllerSession: ClientAppSession
  get() = controllerSessionOrNull ?: error("Controller session is not found. ${ClientId.current}")

val Project.controllerSessionOrNull: ClientProjectSession?
  get() = ClientSessionsManager.getProjectSessions(this, ClientKind.CONTROLLER).firstOrNull()

/**
 * Shares its JVM name with the Project receiver variant below; the receiver types keep the two
 * apart.
 */
@JvmName("controllerSessionOrNullOf")
fun Application.getControllerSessionOrNull(): ClientAppSession? = controllerSessionOrNull

/**
 * Shares its JVM name with the Project overload below; the parameter types keep the two apart.
 */
@JvmName("controllerSessionOrNullFor")
fun getControllerSessionOrNull(application: Application): ClientAppSession? = application.controllerSessionOrNull

@JvmName("controllerSessionOrNullFor")
fun getControllerSessionOrNull(project: Project): ClientProjectSession? = project.controllerSessionOrNull

@JvmName("controllerSessionFor")
fun getControllerSession(application: Application): ClientAppSession = application.controllerSession

@JvmName("controllerSessionOrNullOf")
fun Project.getControllerSessionOrNull(): ClientProjectSession? = controllerSessionOrNull

/**
 * Same lookup as controllerSessionOrNull, but a missing session throws instead of returning null.
 */
val Project.controllerSession: ClientProjectSession
  get() = controllerSessionOrNull ?: error("Controller session is not found. ${ClientId.current}")

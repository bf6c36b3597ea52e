// Stand-in for the IDE platform: the environment that processes run in; here only this machine.
package com.intellij.platform.eel.provider

interface EelDescriptor

object LocalEelDescriptor : EelDescriptor

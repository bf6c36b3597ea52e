// Stand-in for the IDE platform: a process that runs on another machine and has no local pid.
package com.intellij.remote;

public abstract class RemoteProcess extends Process {
}

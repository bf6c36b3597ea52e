// Stand-in for the IDE platform: facts about the operating system.
package com.intellij.openapi.util;

public final class SystemInfo extends SystemInfoRt { }

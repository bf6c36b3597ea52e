// Stand-in for the protocol library's IDE integration: the base of a client's debugger host, which lives as long as its service.
package com.jetbrains.rd.platform.codeWithMe.debugger

import com.jetbrains.rd.platform.util.idea.LifetimedService

abstract class CommonDebuggerHost : LifetimedService()

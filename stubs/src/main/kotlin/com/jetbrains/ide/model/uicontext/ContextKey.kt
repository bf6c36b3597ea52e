// Stand-in for the generated protocol models: the kinds of UI context a client reports to the host.
package com.jetbrains.ide.model.uicontext

enum class ContextKey { Focus, TextControl, Document }

// Stand-in for the generated protocol models: the log categories a client asks the host to trace.
package com.jetbrains.ide.model.loggers

import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdOptionalProperty

class LoggerModel : RdExtBase() {
  val traceCategories = bindableChild("traceCategories", RdOptionalProperty<List<String>>())
}

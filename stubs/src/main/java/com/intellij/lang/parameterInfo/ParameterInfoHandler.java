// Stand-in for the IDE platform: a language's parameter info: presents each candidate signature.
package com.intellij.lang.parameterInfo;

public interface ParameterInfoHandler<ParameterOwner, ParameterType> {
  void updateUI(ParameterType p, ParameterInfoUIContext context);
}

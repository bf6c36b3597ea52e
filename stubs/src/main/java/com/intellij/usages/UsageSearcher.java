// Stand-in for the IDE platform: runs a search, handing each usage found to a processor until it says stop.
package com.intellij.usages;

import com.intellij.util.Processor;

public interface UsageSearcher {
  void generate(Processor<? super Usage> processor);
}

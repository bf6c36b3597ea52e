// Stand-in for the IDE platform: what a Find in Files search looks for and where.
package com.intellij.find;

public class FindModel {
  public enum SearchContext { ANY, IN_STRING_LITERALS, IN_COMMENTS, EXCEPT_STRING_LITERALS, EXCEPT_COMMENTS, EXCEPT_COMMENTS_AND_STRING_LITERALS }

  private String stringToFind = "";
  private boolean wholeWordsOnly;
  private boolean regularExpressions;
  private boolean caseSensitive;
  private boolean projectScope = true;
  private String fileFilter;
  private String moduleName;
  private SearchContext searchContext = SearchContext.ANY;

  public String getStringToFind() { return stringToFind; }

  public void setStringToFind(String s) { stringToFind = s; }

  public boolean isWholeWordsOnly() { return wholeWordsOnly; }

  public void setWholeWordsOnly(boolean value) { wholeWordsOnly = value; }

  public boolean isRegularExpressions() { return regularExpressions; }

  public void setRegularExpressions(boolean value) { regularExpressions = value; }

  public boolean isCaseSensitive() { return caseSensitive; }

  public void setCaseSensitive(boolean value) { caseSensitive = value; }

  public boolean isProjectScope() { return projectScope; }

  public void setProjectScope(boolean value) { projectScope = value; }

  /** Comma-separated file name masks such as "*.kt, *.java"; a leading '!' excludes; null or empty takes every file. */
  public String getFileFilter() { return fileFilter; }

  public void setFileFilter(String filter) { fileFilter = filter; }

  public String getModuleName() { return moduleName; }

  public void setModuleName(String name) { moduleName = name; }

  public SearchContext getSearchContext() { return searchContext; }

  public void setSearchContext(SearchContext context) { searchContext = context; }
}

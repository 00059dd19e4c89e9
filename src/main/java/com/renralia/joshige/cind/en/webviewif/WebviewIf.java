/*
 * Declares one operation, loadJSUrl, taking a single URL string.
 */
package com.renralia.joshige.cind.en.webviewif;

public interface WebviewIf{
  public void loadJSUrl(String url);
}

/*
 * Looks up localized strings in the timeago messages resource bundle, which is loaded once when
 * the class initializes. A missing key yields the key wrapped in exclamation marks instead of
 * throwing.
 */
package com.zenrera.common.tools.timeago;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
  private static final String BUNDLE_NAME = "com.zenrera.common.tools.timeago.messages"; //$NON-NLS-1$

  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  private Messages() {}

  public static String getString(String key) {
    String string;
    try {
      string = RESOURCE_BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      string = '!' + key + '!';
    }
    return string;
  }
}

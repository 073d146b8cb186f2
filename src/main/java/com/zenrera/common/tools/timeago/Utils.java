/*
 * Chooses one of three word forms by a number's last two digits, for example one for 21, two for 3
 * or 24, and many for 12 or 25.
 */
package com.zenrera.common.tools.timeago;

public class Utils {
  public static String declensionNumber(int number, String one, String two, String many) {
    String result = many;
    int i = number % 100;
    if ((i >= 10) && (i < 20)) {
      result = many;
    } else {
      if ((i % 10) == 1) {
        result = one;
      }

      if (((i % 10) > 1) && ((i % 10) < 5)) {
        result = two;
      }
    }

    return result;
  }
}

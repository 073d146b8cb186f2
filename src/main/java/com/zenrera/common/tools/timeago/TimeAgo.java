package com.zenrera.common.tools.timeago;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * Tells how long ago a moment was ("5 minutes ago") in the words of the messages bundle.
 */
public class TimeAgo {
  /**
   * All lengths are in milliseconds, the unit of System.currentTimeMillis.
   */
  private static final long MINUTE = 60 * 1000L;
  private static final long HOUR = 60 * MINUTE;
  private static final long DAY = 24 * HOUR;
  private static final long WEEK = 7 * DAY;

  private Context mContext;
  private boolean mWithSuffix;
  private boolean mDateAfterWeek;

  /**
   * @param withSuffix Append the "ago" suffix
   * @param dateAfterWeek Give moments more than a week back as a date in the device's format
   */
  public TimeAgo(Context context, boolean withSuffix, boolean dateAfterWeek) {
    mContext = context;
    mWithSuffix = withSuffix;
    mDateAfterWeek = dateAfterWeek;
  }

  /**
   * A moment in the future (clock changes) reads as less than a minute ago.
   */
  public String advTimeAgo(long time) {
    // Negative for a future time, which falls into the first branch.
    long distance = System.currentTimeMillis() - time;
    String words;
    if (distance < MINUTE) {
      words = Messages.getString("TimeAgo.seconds");
    } else if (distance < HOUR) {
      words = count(distance / MINUTE, "TimeAgo.minute");
    } else if (distance < DAY) {
      // Whole units rounded down: 119 minutes reads as 1 hour.
      words = count(distance / HOUR, "TimeAgo.hour");
    } else if (distance < WEEK || !mDateAfterWeek) {
      words = count(distance / DAY, "TimeAgo.day");
    } else {
      // A date never takes the "ago" suffix.
      return DateFormat.getDateFormat(mContext).format(new Date(time));
    }
    return mWithSuffix ? words + Messages.getString("TimeAgo.suffixAgo") : words;
  }

  // key for one, key + "s" for several
  private String count(long n, String key) {
    // n is at least 1 here, since each caller's range starts at one whole unit.
    return String.format(Messages.getString(n == 1 ? key : key + "s"), n);
  }
}

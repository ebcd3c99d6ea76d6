/*
 * Converts an ISO-style timestamp with an explicit zone into epoch milliseconds, returning -1 for
 * null, malformed or out-of-range input. The pattern accepts a T or space separator, optional
 * seconds and fraction, and Z or an offset written as hh, hhmm or hh:mm; fields are set on a
 * strict UTC calendar and the offset is then subtracted.
 */
package app.zendato.widget;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class IsoTime {
  private static final Pattern ISO = Pattern.compile(
      "^(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?(Z|[+-]\\d{2}(?::?\\d{2})?)$"
  );

  private IsoTime() {
  }

  static long parse(String value) {
    if (value == null) return -1L;
    Matcher match = ISO.matcher(value.trim());
    if (!match.matches()) return -1L;
    try {
      Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
      // Non-lenient mode makes getTimeInMillis throw for a field such as month 13, which the catch
      // turns into -1.
      calendar.setLenient(false);
      calendar.clear();
      calendar.set(
          Integer.parseInt(match.group(1)),
          Integer.parseInt(match.group(2)) - 1,
          Integer.parseInt(match.group(3)),
          Integer.parseInt(match.group(4)),
          Integer.parseInt(match.group(5)),
          match.group(6) == null ? 0 : Integer.parseInt(match.group(6))
      );
      if (match.group(7) != null) {
        // The fraction is padded, then cut to milliseconds: "5" gives 500, "123456" gives 123.
        String millis = (match.group(7) + "00").substring(0, 3);
        calendar.set(Calendar.MILLISECOND, Integer.parseInt(millis));
      }
      long instant = calendar.getTimeInMillis();
      // E.g. 10:00+02:00 is 08:00 UTC, since the offset of 7,200,000 is subtracted.
      return instant - offsetMillis(match.group(8));
    } catch (IllegalArgumentException ignored) {
      return -1L;
    }
  }

  private static long offsetMillis(String suffix) {
    if ("Z".equals(suffix)) return 0L;
    int sign = suffix.charAt(0) == '-' ? -1 : 1;
    String digits = suffix.substring(1).replace(":", "");
    int hours = Integer.parseInt(digits.substring(0, 2));
    // For +0530 the offset is 5 × 60 + 30 = 330 minutes.
    int minutes = digits.length() > 2 ? Integer.parseInt(digits.substring(2, 4)) : 0;
    return sign * (hours * 60L + minutes) * 60_000L;
  }
}

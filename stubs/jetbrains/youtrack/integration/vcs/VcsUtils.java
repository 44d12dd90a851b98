// Stand-in for the host's VCS helpers (jetbrains.youtrack.integration.vcs.VcsUtils).
package jetbrains.youtrack.integration.vcs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class VcsUtils {
  public static Long toDatetime(String date, String pattern) {
    return toDatetime(date, new SimpleDateFormat(pattern, Locale.US));
  }

  public static Long toDatetime(String date, SimpleDateFormat... formats) {
    if (date == null) {
      return null;
    }
    for (SimpleDateFormat format : formats) {
      try {
        return format.parse(date).getTime();
      } catch (ParseException e) {
        // try the next format
      }
    }
    throw new IllegalArgumentException("Unparseable date: " + date);
  }
}

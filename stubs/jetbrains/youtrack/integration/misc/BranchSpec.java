// Stand-in for the host's branch specification helper (jetbrains.youtrack.integration.misc.BranchSpec).
package jetbrains.youtrack.integration.misc;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lines of "+:pattern" or "-:pattern" (no prefix means "+"); at most one '*' a pattern; the part in
 * parentheses (else what '*' matched, else the branch) is the logical name.
 */
public class BranchSpec {
  public static Iterable<Boolean> check(String spec) {
    List<Boolean> result = new ArrayList<Boolean>();
    for (String line : lines(spec)) {
      result.add(line.isEmpty() || toRegex(pattern(line)) != null);
    }
    return result;
  }

  public static String match(String spec, String branch) {
    boolean empty = true;
    String best = null;
    boolean bestIncludes = false;
    int bestStar = Integer.MAX_VALUE;
    for (String line : lines(spec)) {
      if (line.isEmpty()) {
        continue;
      }
      empty = false;
      String pat = pattern(line);
      Pattern p = toRegex(pat);
      if (p == null) {
        continue;
      }
      Matcher m = p.matcher(branch);
      if (!m.matches()) {
        continue;
      }
      String starPart = pat.contains("*") ? m.group("s") : null;
      int star = starPart == null ? 0 : starPart.length();
      boolean includes = !line.startsWith("-:");
      // the most specific line (shortest '*' match) decides; on a tie an exclusion wins
      if (star < bestStar || star == bestStar && !includes) {
        bestStar = star;
        bestIncludes = includes;
        best = pat.contains("(") ? m.group("l") : starPart != null ? starPart : branch;
      }
    }
    if (empty) {
      return branch;
    }
    if (best == null && !branch.startsWith("refs/")) {
      // a short name, as the hosting services list branches, stands for refs/heads/<name>
      return match(spec, "refs/heads/" + branch);
    }
    return bestIncludes ? best : null;
  }

  private static List<String> lines(String spec) {
    List<String> result = new ArrayList<String>();
    if (spec != null && !spec.trim().isEmpty()) {
      for (String line : spec.split("\\r?\\n")) {
        result.add(line.trim());
      }
    }
    return result;
  }

  private static String pattern(String line) {
    return line.startsWith("+:") || line.startsWith("-:") ? line.substring(2).trim() : line;
  }

  /** The pattern as a regex with groups "s" (the '*') and "l" (the parentheses), or null when malformed. */
  private static Pattern toRegex(String pattern) {
    StringBuilder regex = new StringBuilder();
    int stars = 0;
    int parens = 0;
    boolean open = false;
    for (char ch : pattern.toCharArray()) {
      if (ch == '*') {
        if (++stars > 1) {
          return null;
        }
        regex.append("(?<s>.*)");
      } else if (ch == '(') {
        if (open || ++parens > 1) {
          return null;
        }
        open = true;
        regex.append("(?<l>");
      } else if (ch == ')') {
        if (!open) {
          return null;
        }
        open = false;
        regex.append(")");
      } else {
        regex.append(Pattern.quote(String.valueOf(ch)));
      }
    }
    return open || pattern.isEmpty() ? null : Pattern.compile(regex.toString());
  }
}

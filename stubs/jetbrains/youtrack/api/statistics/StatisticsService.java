// Stand-in for the host's StatisticsService (bean "statService"): counts uses per feature.
package jetbrains.youtrack.api.statistics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatisticsService {
  private final Map<String, Integer> counts = new ConcurrentHashMap<String, Integer>();

  public void incForInstance(StatisticsFeatureDescription description) {
    counts.merge(description.group + "/" + description.feature, 1, Integer::sum);
  }

  public int getCount(String group, String feature) {
    return counts.getOrDefault(group + "/" + feature, 0);
  }
}

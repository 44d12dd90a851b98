// Stand-in for the host's StatisticsFeatureDescription: a usage-statistics feature (group, feature).
package jetbrains.youtrack.api.statistics;

public class StatisticsFeatureDescription {
  final String group;
  final String feature;

  public StatisticsFeatureDescription(String group, String feature) {
    this.group = group;
    this.feature = feature;
  }
}

// Stand-in for the host's AppLifecycleListener: extension started after the host starts and stopped before it stops.
package jetbrains.youtrack.api.application;

public interface AppLifecycleListener {
  void start();

  void stop();
}

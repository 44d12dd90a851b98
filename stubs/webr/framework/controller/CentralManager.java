// Stand-in for the host's webr CentralManager (bean "centralManager"): the application's name, version and build.
package webr.framework.controller;

public class CentralManager {
  public String getApplicationName() {
    return "YouTrack";
  }

  public String getAppicationVersion() {
    return "stand-in";
  }

  public String getAppicationBuild() {
    return "0";
  }
}

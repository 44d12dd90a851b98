// Stand-in for the host's VCS change renderer extension point (jetbrains.youtrack.integration.vcs.ui.ChangeRenderer).
package jetbrains.youtrack.integration.vcs.ui;

import jetbrains.youtrack.integration.vcs.CommonChangeDTO;

public class ChangeRenderer {
  public ChangeRenderer() {
  }

  // Whether this renderer shows the change's hint (with the CommonHintContent template).
  public boolean accepts(CommonChangeDTO change) {
    return false;
  }
}

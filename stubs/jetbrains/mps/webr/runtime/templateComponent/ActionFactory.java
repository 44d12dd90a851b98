// Stand-in for the host's webr ActionFactory: makes the action handling a page request.
package jetbrains.mps.webr.runtime.templateComponent;

public interface ActionFactory {
  ActionController createAction(String idParameterValue, String windowId);
}

// Stand-in for the host's webr ActionController: the handler of one page request.
package jetbrains.mps.webr.runtime.templateComponent;

public abstract class ActionController {
}

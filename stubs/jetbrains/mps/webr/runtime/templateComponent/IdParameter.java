// Stand-in for the host's webr IdParameter (the entity id part of a page URL; the plug-in's page passes none).
package jetbrains.mps.webr.runtime.templateComponent;

public class IdParameter {
}

// Stand-in for the host's webr REST resource marker interface (resources under /rest).
package jetbrains.mps.webr.rpc.rest.runtime;

public interface Resource {
}

// Stand-in for the host's SSLContextFactory (bean "sslContextFactory"): the JVM's default TLS context (no stored SSL keys).
package jetbrains.youtrack.core.ssl;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import jetbrains.exodus.entitystore.Entity;

public class SSLContextFactory {
  public SSLContext createContext(Entity sslKey) {
    try {
      return SSLContext.getDefault();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}

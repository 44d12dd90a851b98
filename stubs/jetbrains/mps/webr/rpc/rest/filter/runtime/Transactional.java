// Stand-in for the host's webr REST marker annotation: the resource runs in a store transaction (the in-memory store needs none).
package jetbrains.mps.webr.rpc.rest.filter.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Transactional {
}

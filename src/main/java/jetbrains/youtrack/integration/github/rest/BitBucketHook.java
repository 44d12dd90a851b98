/*
 * Holds only the numeric id of a BitBucket hook.
 */
package jetbrains.youtrack.integration.github.rest;

public class BitBucketHook {
  public long id;
}

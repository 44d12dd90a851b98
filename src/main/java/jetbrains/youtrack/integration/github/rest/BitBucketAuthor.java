/*
 * Commit author holding the linked BitBucket user and the raw author string.
 */
package jetbrains.youtrack.integration.github.rest;

public class BitBucketAuthor {
  public BitBucketUser user;
  public String raw;
}

/*
 * Holds only the BitBucket user tied to these email details.
 */
package jetbrains.youtrack.integration.github.rest;

public class BitBucketEmailDetails {
  public BitBucketUser user;

}

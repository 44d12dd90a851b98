/*
 * Holds a Bitbucket account username, which findUserLogin reads from the email lookup.
 */
package jetbrains.youtrack.integration.github.rest;

public class BitBucketUser {
  public String username;
}

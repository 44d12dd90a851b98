/*
 * One entry of a user's email list; findEmails reads only the email field.
 */
package jetbrains.youtrack.integration.github.rest;

public class BitBucketUserEmail {
  public boolean active;
  public boolean primary;
  public String email;
}

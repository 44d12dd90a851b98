/*
 * One entry of a commit's files list, holding file and change type strings.
 */
package jetbrains.youtrack.integration.github.rest;

public class BitBucketFileModification {
  public String file;
  public String type;

}

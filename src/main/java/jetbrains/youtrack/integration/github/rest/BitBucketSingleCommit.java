/*
 * Bitbucket 2.0 single-commit body as returned by BitBucketRest.getCommit, with getters adapting
 * it to the commit view of BitBucketAbstractCommit.
 */
package jetbrains.youtrack.integration.github.rest;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

import jetbrains.youtrack.integration.vcs.VcsUtils;

public class BitBucketSingleCommit extends BitBucketAbstractCommit {
  /**
   * The X pattern letter accepts a zone offset such as Z or +02.
   */
  public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX";
  public BitBucketAuthor author;
  @XmlAttribute(name = "raw_author")
  public String rawAuthor;
  public String branch;
  @XmlAttribute(name = "files")
  public List<BitBucketFileModification> fileChanges;
  public String message;
  public String date;
  public String hash;


  public String getHash() {
    return hash;
  }


  public Long getDate() {
    return VcsUtils.toDatetime(date, DATE_FORMAT);
  }


  public int getFilesCount() {
    // Returns -1 instead of counting fileChanges.
    return -1;
  }


  public String getMessage() {
    return message;
  }


  public String getUserName() {
    // Falls back to the raw author string when the commit has no linked user; author itself must
    // not be null.
    return (author.user == null ? rawAuthor : author.user.username);
  }


  public String getBranch() {
    // Always returns null; the branch field is not read here.
    return null;
  }
}

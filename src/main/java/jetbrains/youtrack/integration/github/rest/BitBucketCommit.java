/*
 * BitBucket commit bound field by field and exposed through the abstract commit getters.
 * XmlAttribute names map raw_author, files, utctimestamp and raw_node onto its fields.
 */
package jetbrains.youtrack.integration.github.rest;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.youtrack.integration.vcs.VcsUtils;

public class BitBucketCommit extends BitBucketAbstractCommit {
  /**
   * Pattern handed to VcsUtils.toDatetime to parse utcTimestamp in getDate.
   */
  public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ssX";

  public String author;
  @XmlAttribute(name = "raw_author")
  public String rawAuthor;
  public String branch;
  @XmlAttribute(name = "files")
  public List<BitBucketFileModification> fileChanges;
  public String message;
  @XmlAttribute(name = "utctimestamp")
  public String utcTimestamp;
  @XmlAttribute(name = "raw_node")
  public String version;

  @Override
  public String getHash() {
    return version;
  }

  @Override
  public Long getDate() {
    return VcsUtils.toDatetime(utcTimestamp, DATE_FORMAT);
  }

  @Override
  public int getFilesCount() {
    // A null files list counts as zero changed files.
    return fileChanges == null ? 0 : ListSequence.fromList(fileChanges).count();
  }

  @Override
  public String getMessage() {
    return message;
  }

  @Override
  public String getUserName() {
    // Example: a null or empty author falls back to rawAuthor, while author dev1 returns dev1.
    return isNotEmpty(author) ? author : rawAuthor;
  }

  @Override
  public String getBranch() {
    return branch;
  }

  public static boolean isNotEmpty(String value) {
    return value != null && value.length() > 0;
  }
}

/*
 * Push payload holding the commit list, the repository, the canon_url base address and the pushing
 * user name.
 */
package jetbrains.youtrack.integration.github.rest;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

public class BitBucketCommits {
  public List<BitBucketCommit> commits;
  public BitBucketRepository repository;
  @XmlAttribute(name = "canon_url")
  public String canonUrl;
  public String user;
}

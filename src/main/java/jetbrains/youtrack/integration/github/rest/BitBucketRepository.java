/*
 * BitBucket repository bound by field access. absolute_url maps to url and scm maps to vcType,
 * while the other fields keep their own names.
 */
package jetbrains.youtrack.integration.github.rest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class BitBucketRepository {
  @XmlAttribute(name = "absolute_url")
  public String url;
  public String name;
  public String owner;
  @XmlAttribute(name = "scm")
  public String vcType;
  public String created_on;
  public String slug;

}

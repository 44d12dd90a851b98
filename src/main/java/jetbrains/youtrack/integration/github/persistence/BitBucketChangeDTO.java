/*
 * Turns a Bitbucket commit, or a change entity already stored, into a change record for the VCS
 * integration. The commit constructor copies the hash, branch, date, file count and message. The
 * entity constructor lets the base class load the stored fields, then restores the id and the
 * no-user reason link.
 */
package jetbrains.youtrack.integration.github.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.integration.github.rest.BitBucketAbstractCommit;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;

public class BitBucketChangeDTO extends CommonChangeDTO {
  public BitBucketChangeDTO(Entity issue, Entity user, Entity noUserFoundReason, final BitBucketAbstractCommit bbCommit, Entity processor) {
    super(issue, processor, user, noUserFoundReason, bbCommit.getUserName());
    // Both id and version hold the commit hash, which lets the entity constructor rebuild id from
    // the stored "version" field.
    id = bbCommit.getHash();
    branch = bbCommit.getBranch();
    version = bbCommit.getHash();
    date = bbCommit.getDate();
    files = bbCommit.getFilesCount();
    String message = bbCommit.getMessage();
    // A null or empty message becomes "". Otherwise each "${revision}" is replaced by the hash, so
    // "fix ${revision}" with hash abc1 gives "fix abc1". This works only because id is assigned
    // above.
    comment = message == null || message.length() == 0 ? "" : message.replace("${revision}", id);
  }

  public BitBucketChangeDTO(Entity it) {
    super(it);

    id = (String) PrimitiveAssociationSemantics.get(it, "version", String.class, null);
    noUserReason = AssociationSemantics.getToOne(it, "noUserReason");
  }
}

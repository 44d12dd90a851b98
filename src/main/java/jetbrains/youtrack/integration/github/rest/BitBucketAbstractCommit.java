/*
 * Abstract view of a BitBucket commit that supplies hash, date, changed-file count, message,
 * author name and branch to callers.
 */
package jetbrains.youtrack.integration.github.rest;

public abstract class BitBucketAbstractCommit {
  public abstract String getHash();

  public abstract Long getDate();

  public abstract int getFilesCount();

  public abstract String getMessage();

  public abstract String getUserName();

  public abstract String getBranch();
}

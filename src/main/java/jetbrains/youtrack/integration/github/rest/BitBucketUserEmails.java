/*
 * A concrete list subclass, so the JSON array of emails can be bound with a plain Class object
 * despite generic erasure.
 */
package jetbrains.youtrack.integration.github.rest;

import java.util.ArrayList;

public class BitBucketUserEmails extends ArrayList<BitBucketUserEmail> {
}

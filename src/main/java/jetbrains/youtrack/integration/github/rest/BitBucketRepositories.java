/*
 * List of BitBucket repositories, bound as a plain ArrayList subclass.
 */
package jetbrains.youtrack.integration.github.rest;

import java.util.ArrayList;

public class BitBucketRepositories extends ArrayList<BitBucketRepository> {
}

/*
 * Holds one shared immutable empty list, typed as a raw List.
 */
package collections;

import java.util.Collections;
import java.util.List;

/** Shared empty collections. */
public final class Empty {
  private Empty() {}

  public static final List LIST = Collections.emptyList();
}

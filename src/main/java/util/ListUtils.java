/*
 * Wraps Collections.singletonList, which returns an immutable one-element list.
 */
package util;

import java.util.Collections;
import java.util.List;

/** Static list helpers. */
public abstract class ListUtils {
  public static List singletonList(Object element) {
    return Collections.singletonList(element);
  }
}

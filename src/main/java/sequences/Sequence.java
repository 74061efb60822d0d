package sequences;

import java.util.Iterator;

/** Values produced one at a time; each iterator call starts over. */
public interface Sequence {
  Iterator iterator();
}

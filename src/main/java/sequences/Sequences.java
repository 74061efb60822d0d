/*
 * Holds static helpers over Sequence; toList drains a sequence's iterator into a list.
 */
package sequences;

import collections.Empty;
import util.ListUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/// Static utility methods for sequences.
public abstract class Sequences extends SequenceBase {

    /**
     * Picks the result by size: no elements give the shared Empty.LIST, one gives a singleton
     * list, and more give an ArrayList. For three elements, the first is read, a second exists, so
     * an ArrayList gets the first and the loop adds the other two.
     */
    public static List toList(Sequence sequence) {
        Iterator iterator = sequence.iterator();
        if (!iterator.hasNext()) {
            return Empty.LIST;
        } else {
            Object first = iterator.next();
            if (!iterator.hasNext()) {
                return ListUtils.singletonList(first);
            } else {
                ArrayList list = new ArrayList();
                list.add(first);

                while(iterator.hasNext()) {
                    list.add(iterator.next());
                }

                return list;
            }
        }
    }
}

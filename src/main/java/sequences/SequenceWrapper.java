/*
 * Adapts a Sequence to Iterable for use in for-each loops; every iterator call asks the wrapped
 * sequence for a new iterator.
 */
package sequences;

import java.util.Iterator;

public final class SequenceWrapper implements Iterable {

    public final Sequence sequence;

    public SequenceWrapper(lazy.LazySequence sequence) {
        this.sequence = sequence;
    }

    @Override
    public final Iterator iterator() {
        return this.sequence.iterator();
    }
}

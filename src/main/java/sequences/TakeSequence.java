/*
 * Wraps a source sequence together with a limit and leaves the counting to TakeIterator, which
 * receives this object.
 */
package sequences;

import collections.TakeIterator;

import java.util.Iterator;

/**
 * A sequence that returns at most [count] elements from the underlying [sequence].
 *
 */
public final class TakeSequence implements Sequence {

    public final Sequence sourceSequence;
    public final int count;

    public TakeSequence(Sequence sourceSequence, int count) {
        this.sourceSequence = sourceSequence;
        this.count = count;
        // Zero is allowed; a negative count such as -2 fails with the message count must be
        // non-negative, but was -2.
        if (count < 0) {
            String message = "count must be non-negative, but was " + count + '.';
            throw new IllegalArgumentException(message);
        }
    }

    @Override
    public final Iterator iterator() {
        return new TakeIterator(this);
    }
}

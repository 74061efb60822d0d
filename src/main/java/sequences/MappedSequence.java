package sequences;

import collections.Mapper;
import functions.Transform;

import java.util.Iterator;

/** A sequence which returns the results of applying the given [transform] function to the values
 *  in the underlying [sequence]. */

public final class MappedSequence implements Sequence {

    public final Sequence source;
    public final Transform transform;

    /**
     * Only stores its arguments; nothing is transformed until iteration.
     */
    public MappedSequence(lazy.LazySequence sequence, Mapper transformer) {
        this.source = sequence;
        this.transform = transformer;
    }

    /**
     * Creates an iterator that lazily calls [transformer] on each element in [Iterator] when it's iterated.
     */
    @Override
    public final Iterator iterator() {
        // Each call opens a new source iterator and applies the transform again; results are not
        // cached.
        return new MappingIterator(this);
    }
}

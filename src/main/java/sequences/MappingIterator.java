/*
 * Each instance takes a fresh iterator from the source when it is constructed, so separate
 * iterations over one MappedSequence advance independently.
 */
package sequences;

import java.util.Iterator;

/**
 * Iterator that applies the sequence's transform to each element of the underlying iterator.
 */
public final class MappingIterator implements Iterator {
    public final MappedSequence sequence;
    public final Iterator iterator;

    public MappingIterator(MappedSequence sequence) {
        this.sequence = sequence;
        this.iterator = sequence.source.iterator();
    }

    @Override
    public final boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override
    public final Object next() {
        // The transform runs only when next is called, once per element, and its result is not
        // cached; hasNext never invokes it.
        return sequence.transform.invoke(this.iterator.next());
    }

    @Override
    public final void remove() {
        // Removal is refused because the elements are computed results, not entries of the source.
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}

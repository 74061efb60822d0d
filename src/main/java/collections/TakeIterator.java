package collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

import sequences.TakeSequence;

/** Yields the first {@code count} elements of the sequence's source, or fewer if it ends first. */
public final class TakeIterator implements Iterator {
  private final Iterator iterator;
  private int left;

  public TakeIterator(TakeSequence sequence) {
    this.iterator = sequence.sourceSequence.iterator();
    this.left = sequence.count;
  }

  @Override
  public boolean hasNext() {
    return left > 0 && iterator.hasNext();
  }

  @Override
  public Object next() {
    if (left <= 0) {
      throw new NoSuchElementException();
    }
    left--;
    return iterator.next();
  }
}

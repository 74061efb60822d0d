package lazy;

/** A sequence that computes its values only as they are iterated. */
public interface LazySequence extends sequences.Sequence {}

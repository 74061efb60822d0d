package collections;

/** A transform applied to each element of a sequence. */
public interface Mapper extends functions.Transform {}

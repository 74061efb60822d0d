package common;

/** Something that can be invoked. */
public interface Invocable {}

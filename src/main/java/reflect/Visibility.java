package reflect;

/** The visibility of a reflected member. */
public interface Visibility {}

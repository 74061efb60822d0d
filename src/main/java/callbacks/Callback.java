package callbacks;

/** A marker for objects handed on as callbacks. */
public interface Callback {}

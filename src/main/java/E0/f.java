package E0;

/** The result an activity contract can give without starting an activity. */
public final class f {}

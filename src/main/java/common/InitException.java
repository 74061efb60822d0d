package common;

/** Any failure while discovering or creating an initializer. */
public final class InitException extends RuntimeException {
  public InitException(Throwable cause) {
    super(cause);
  }
}

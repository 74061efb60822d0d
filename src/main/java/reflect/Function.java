/*
 * Extends Callable and Invocable with flags for function modifiers such as inline and suspend.
 */
package reflect;

import common.Invocable;

public interface Function extends Callable, Invocable {

  boolean isExternal();

  boolean isInfix();

  boolean isInline();

  boolean isOperator();

  boolean isSuspend();
}

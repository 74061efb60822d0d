/*
 * Describes something invocable: its parameters, return type, type parameters, visibility and
 * modifiers, plus positional calls through call and calls with arguments in a map through callBy.
 */
package reflect;

import java.util.List;
import java.util.Map;

public interface Callable extends Annotated {
  List getParameters();

  Type getReturnType();

  List getTypeParameters();

  Visibility getVisibility();

  boolean isAbstract();

  boolean isFinal();

  boolean isOpen();

  Object call(Object... objArr);

  Object callBy(Map map);
}

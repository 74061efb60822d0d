/*
 * Marker interface for types that adds nothing beyond Annotated.
 */
package reflect;

public interface Type extends Annotated {}

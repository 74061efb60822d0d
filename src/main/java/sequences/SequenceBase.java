/*
 * Abstract class with no members of its own; it only places ListUtils beneath Sequences.
 */
package sequences;

import util.ListUtils;

public abstract class SequenceBase extends ListUtils {

}

// Stand-in for the Doodle library (not served by Maven Central here): only the members this app calls.
package cn.hzw.doodle.core;

/** An item on the doodle that can be selected; strokes in this stand-in are not selectable. */
public interface IDoodleSelectableItem {
}

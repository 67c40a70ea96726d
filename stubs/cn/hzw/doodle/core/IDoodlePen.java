// Stand-in for the Doodle library (not served by Maven Central here): only the members this app calls.
package cn.hzw.doodle.core;

/** What a stroke does to the picture (see DoodlePen). */
public interface IDoodlePen {
}

// Stand-in for the Doodle library (not served by Maven Central here): only the members this app calls.
package cn.hzw.doodle;

public enum DoodleShape {
    /** A free-hand line following the finger. */
    HAND_WRITE
}

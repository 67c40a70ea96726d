// Stand-in for MagicIndicator (not served by Maven Central here): only the members this app calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

/** A title in the navigator's row; implementations are Views. */
public interface IPagerTitleView {

    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);

    /** The indicator is moving onto this title; enterPercent goes from 0 to 1. */
    void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight);

    /** The indicator is moving off this title; leavePercent goes from 0 to 1. */
    void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight);

    /** Left edge of the title's content (its text), in its parent's coordinates. */
    int getContentLeft();

    /** Right edge of the title's content (its text), in its parent's coordinates. */
    int getContentRight();
}

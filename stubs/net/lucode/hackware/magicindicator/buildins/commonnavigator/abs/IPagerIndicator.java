// Stand-in for MagicIndicator (not served by Maven Central here): only the members this app calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import java.util.List;

/** Marks the current title; implementations are Views laid over the title row. */
public interface IPagerIndicator {

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);

    /** The laid-out titles, in page order. */
    void onPositionDataProvide(List<IPagerTitleView> titles);
}

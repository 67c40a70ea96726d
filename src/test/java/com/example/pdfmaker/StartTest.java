/*
 * Checks where launching StartActivity leads. With no launch recorded, the next started activity
 * is GuiderActivity. After SpUtils.setAppLaunchTimeAdded it is NewTabMainActivity, where clicking
 * each of the three tab views must show a visible fragment of the matching class and set
 * currentPageIndex. Both tests read the target through launchAndNext.
 */
package com.example.pdfmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.example.pdfmaker.activity.GuiderActivity;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.StartActivity;
import com.example.pdfmaker.fragment.FragmentDoc;
import com.example.pdfmaker.fragment.FragmentSetting;
import com.example.pdfmaker.fragment.FragmentTools;
import com.example.pdfmaker.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Runs StartActivity through its setup lifecycle, then idles the main looper so work posted
     * there runs before the next started intent is read. That intent is null when nothing was
     * started, and the callers would then fail on getComponent.
     */
    private Intent launchAndNext() {
        Robolectric.buildActivity(StartActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void firstLaunchShowsTheIntro() {
        assertEquals(GuiderActivity.class.getName(), launchAndNext().getComponent().getClassName());
    }

    @Test
    public void laterLaunchShowsHomeWithItsTabs() {
        // Recording a launch first is the only difference from the first-launch test, and it is
        // what sends StartActivity to the home screen.
        SpUtils.setAppLaunchTimeAdded();
        Intent next = launchAndNext();
        assertEquals(NewTabMainActivity.class.getName(), next.getComponent().getClassName());

        // Builds the home screen from the very intent StartActivity started, so it gets the same
        // extras.
        NewTabMainActivity home = Robolectric.buildActivity(NewTabMainActivity.class, next).setup().get();
        int[] tabs = {R.id.tv_tab_doc, R.id.tv_tab_tools, R.id.tv_tab_setting};
        Class<?>[] screens = {FragmentDoc.class, FragmentTools.class, FragmentSetting.class};
        for (int i = 0; i < tabs.length; i++) {
            home.findViewById(tabs[i]).performClick();
            // Idling lets the click's fragment transaction commit before the fragment is looked
            // up.
            shadowOf(Looper.getMainLooper()).idle();
            // Tags and page indexes are 1-based: i = 0 (tv_tab_doc) is looked up as "tab1" and
            // expects currentPageIndex 1.
            Fragment shown = home.getSupportFragmentManager().findFragmentByTag("tab" + (i + 1));
            assertTrue(screens[i].isInstance(shown) && shown.isVisible());
            assertEquals(i + 1, NewTabMainActivity.currentPageIndex);
        }
    }
}

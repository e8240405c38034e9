/*
 * Drives a fresh MainAct through its five bottom tabs, checking each tab's label and that tapping
 * it leaves exactly its own fragment visible. It then returns to the first tab, waits for question
 * rows to load and checks the logged-out layout. visibleFragment is package-private and static, so
 * other tests in the package can use it too.
 */
package com.obrelio.mobile;

import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrelio.mobile.ui.MainAct;
import com.obrelio.mobile.ui.MainCommunityFrag;
import com.obrelio.mobile.ui.MainGoodFrag;
import com.obrelio.mobile.ui.MainGuessFrag;
import com.obrelio.mobile.ui.MainMineFrag;
import com.obrelio.mobile.ui.MainSquareFrag;
import com.obrelio.mobile.ui.widget.MyListView;

import org.junit.Test;

import java.util.List;

/** The start: MainAct's five tabs. */
public class MainJobsTest extends AppTest {
    @Test
    public void everyTabShowsItsFragment() {
        MainAct main = startMain();
        ViewGroup tabLay = main.findViewById(R.id.tabLay);
        String[] names = {"猜题", "精选", "广场", "圈子", "我的"};
        Class<?>[] frags = {MainGuessFrag.class, MainGoodFrag.class, MainSquareFrag.class, MainCommunityFrag.class,
                MainMineFrag.class};
        assertEquals(5, tabLay.getChildCount());
        // All five fragments are already in the fragment manager before any tab is tapped, so the
        // inner loop below can judge the visibility of every one after each click.
        assertEquals(5, main.getSupportFragmentManager().getFragments().size());
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], ((TextView) tabLay.getChildAt(i)).getText().toString());
            tabLay.getChildAt(i).performClick();
            settle();
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // The message is the fragment's simple name, so a failure names the fragment that
                // was wrongly shown or hidden. A fragment must be visible exactly when its class
                // is the one listed for tab i.
                assertEquals(f.getClass().getSimpleName(), frags[i] == f.getClass(), f.isVisible());
            }
        }
        // the guess tab lists the official questions from the stand-in's seed
        tabLay.getChildAt(0).performClick();
        settle();
        // Right after tab 0 is clicked and settled, the first visible fragment is the guess tab's
        // fragment, because the loop above showed that only one fragment is visible at a time.
        MyListView guess = visibleFragment(main).getView().findViewById(R.id.listView);
        // At least five rows are required, not exactly five, so any extra rows from the seed still
        // pass.
        waitUntil("official questions", () -> guess.getRefreshableView().getAdapter().getCount() >= 5);
        // logged out, the Mine tab offers the login button
        assertEquals(View.VISIBLE, main.findViewById(R.id.nologinedLay).getVisibility());
    }

    /**
     * Returns the first fragment that reports itself visible, or null when none does.
     */
    static Fragment visibleFragment(MainAct main) {
        List<Fragment> list = main.getSupportFragmentManager().getFragments();
        for (Fragment f : list) {
            if (f.isVisible()) {
                return f;
            }
        }
        return null;
    }
}

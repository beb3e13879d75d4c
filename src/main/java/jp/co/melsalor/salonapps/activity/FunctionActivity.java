/*
 * Hosts a content area above a tab bar. A tab click marks that tab alone as selected and swaps the
 * content: the tab tagged "1" gets a new StampFragment, and any other tab removes whatever
 * fragment is shown. onCreate clicks the stamp tab on a fresh start, so the card appears without
 * user input.
 */
package jp.co.melsalor.salonapps.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.fragment.StampFragment;

/** The app's screen: a content area over a tab bar; the stamp tab shows the stamp card, the coupon tab ("3") is not part of this app. */
public class FunctionActivity extends Activity {

    private static final String STAMP_TAB = "1";

    private ViewGroup mTabBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function);
        mTabBar = findViewById(R.id.tabBar);
        // This is skipped on recreation because the fragment manager restores the shown fragment,
        // and a second click would replace it with a new StampFragment.
        if (savedInstanceState == null) {
            performTabClick(STAMP_TAB);
        }
    }

    public void onTabClick(View tab) {
        for (int index = 0; index < mTabBar.getChildCount(); index++) {
            mTabBar.getChildAt(index).setSelected(mTabBar.getChildAt(index) == tab);
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment current = getFragmentManager().findFragmentById(R.id.functionContent);
        // getTag returns an Object, so a tab with no tag or another tag takes the else branch.
        // When nothing is shown, the transaction commits with no change.
        if (STAMP_TAB.equals(tab.getTag())) {
            transaction.replace(R.id.functionContent, new StampFragment());
        } else if (current != null) {
            transaction.remove(current);
        }
        transaction.commit();
    }

    public void performTabClick(String tag) {
        // This runs the tab's click listener as a tap would. If no view in the bar carries the
        // tag, findViewWithTag returns null and this line throws a NullPointerException.
        mTabBar.findViewWithTag(tag).performClick();
    }

    public void resetBarPosition() {
        mTabBar.setTranslationY(0);
    }
}

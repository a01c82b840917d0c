/*
 * A two-tab host screen built on a ViewPager2: position 0 shows SpeedTestFragment, and any other
 * position shows SpeedLogsFragment. The page count and tab titles come from the speed_view_pager
 * string array. TabLayoutMediator links the tabs to the pages. A tab listener swaps the pair of
 * icons and bolds the selected tab's label. The first tab is styled directly after attach, because
 * the listener is added later and does not see the first selection.
 */
package app.speedtest.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.ui.BaseFragment;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.telnelix.mobiqos.R;

import org.greenrobot.eventbus.EventBus;

public class SpeedFragment extends BaseFragment {
    private ViewPager2 viewPager = null;
    private TabLayout tabLayout = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_speed, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * There are only two icon states: position 0 gets the active speed icon and the disabled logs
     * icon, and any other position gets the reverse. Tabs 0 and 1 must both exist, since
     * getTabAt's results are used without a check.
     */
    private void updateTabIcons(@Nullable TabLayout.Tab tab) {
        if (tab != null) {

            if (tab.getPosition() == 0) {
                tabLayout.getTabAt(0).setIcon(R.drawable.icon_speed);
                tabLayout.getTabAt(1).setIcon(R.drawable.icon_speed_logs_disable);
            }
            else {
                tabLayout.getTabAt(0).setIcon(R.drawable.icon_speed_disable);
                tabLayout.getTabAt(1).setIcon(R.drawable.icon_speed_logs);
            }
        }
    }

    /**
     * Reaches into the TabLayout's own view tree: its first child is the strip holding one view
     * per tab, in tab order. The casts assume each tab view is a LinearLayout with a TextView as
     * its second child; a different structure throws ClassCastException.
     */
    private void updateTabTypeface(@Nullable TabLayout.Tab tab, Boolean selected) {
        if (tab != null) {
            ViewGroup vg = (ViewGroup)tabLayout.getChildAt(0);
            LinearLayout vgTab = (LinearLayout)vg.getChildAt(tab.getPosition());

            // the tab's label is the second child of its view
            TextView text = (TextView) vgTab.getChildAt(1);

            if (selected) {
                text.setTypeface(null, Typeface.BOLD);
            }
            else {
                text.setTypeface(null, Typeface.NORMAL);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.tabLayout = view.findViewById(R.id.speed_tabs);
        this.viewPager = view.findViewById(R.id.speed_view_pager_2);

        // The array's length is the page count, so if it has more than two entries, every page
        // after position 0 is a logs page.
        final String[] viewPagerTabs = getResources().getStringArray(R.array.speed_view_pager);

        // Passing this fragment ties the pages to its child fragment manager and lifecycle, so the
        // pages are created and destroyed with this screen.
        this.viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                if (position == 0) {
                    return new SpeedTestFragment();
                }
                else {
                    return new SpeedLogsFragment();
                }
            }

            @Override
            public int getItemCount() {
                return viewPagerTabs.length;
            }
        });

        // attach creates one tab per page and sets its title from the array; it must come before
        // the first styling, since getTabAt(0) returns null until tabs exist.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(viewPagerTabs[position])).attach();
        this.updateTabIcons(tabLayout.getTabAt(0));
        this.updateTabTypeface(tabLayout.getTabAt(0), true);

        // Unselecting only resets the typeface; the icons of both tabs are set together when the
        // other tab is selected.
        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                updateTabTypeface(tab, false);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateTabIcons(tab);
                updateTabTypeface(tab, true);
            }
        });
    }
}

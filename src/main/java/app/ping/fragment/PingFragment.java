/*
 * Hosts the two-tab ping screen: a ViewPager2 whose pages are the ping options page and the ping
 * history page, linked to a TabLayout through TabLayoutMediator. The length of the ping_view_pager
 * string array sets the page count, and the array also supplies the tab titles. The selected tab
 * gets the enabled icon and a bold title, and the other tab gets the disabled icon and a normal
 * title. onViewCreated applies this to tab 0 itself, and a selection listener keeps it in step
 * after that.
 */
package app.ping.fragment;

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

public class PingFragment extends BaseFragment {

    // View pager
    private TabLayout tabLayout = null;
    private ViewPager2 viewPager = null;


    /******************************
     * Tab layout and viewpager utils
     *****************************/
    private void updateTabIcons(TabLayout.Tab tab) {
        // Sets the icons of both tabs together, so it assumes tabs 0 and 1 exist. Position 0
        // lights the options icon and any other position lights the logs icon. A null tab is
        // ignored.
        if (tab == null) return;

        if (tab.getPosition() == 0) {
            tabLayout.getTabAt(0).setIcon(R.drawable.icon_speed);
            tabLayout.getTabAt(1).setIcon(R.drawable.icon_speed_logs_disable);
        }
        else {
            tabLayout.getTabAt(0).setIcon(R.drawable.icon_speed_disable);
            tabLayout.getTabAt(1).setIcon(R.drawable.icon_speed_logs);
        }
    }

    private void updateTabTypeface(TabLayout.Tab tab, Boolean bold) {
        if (tab == null) return;

        // Reaches the title by walking the TabLayout's own view tree: child 0 is the strip holding
        // one view per tab, in tab order, and child 1 of each tab view is its TextView. If that
        // layout changes, these casts fail.
        ViewGroup tabGroup = (ViewGroup) tabLayout.getChildAt(0);
        LinearLayout tabLinear = (LinearLayout) tabGroup.getChildAt(tab.getPosition());
        TextView title = (TextView) tabLinear.getChildAt(1);
        if (bold) {
            title.setTypeface(null, Typeface.BOLD);
        }
        else {
            title.setTypeface(null, Typeface.NORMAL);
        }
    }

    /******************************
     * Lifecycle
     *****************************/
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ping, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops this fragment's subscriptions on the default EventBus when it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Assign views
        tabLayout = view.findViewById(R.id.ping_tabs);
        viewPager = view.findViewById(R.id.speed_view_pager_2);

        // Setup viewpager
        String[] titles = getResources().getStringArray(R.array.ping_view_pager);
        // Position 0 gets a new PingOptionsFragment and every other position gets a
        // PingLogsFragment, while getItemCount follows the titles array. An array of three titles
        // would therefore give one options page and two history pages.
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                if (position == 0)
                    return new PingOptionsFragment();
                return new PingLogsFragment();
            }

            @Override
            public int getItemCount() {
                return titles.length;
            }
        });

        // Attach viewpager to tab layout
        // Handle title and icon
        TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> tab.setText(titles[position]));
        mediator.attach();
        // The selection listener is added only after attach, so the first tab's initial selection
        // never reaches it. These two calls style tab 0 directly instead.
        updateTabIcons(tabLayout.getTabAt(0));
        updateTabTypeface(tabLayout.getTabAt(0), true);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // Reselecting the current tab leaves its styling unchanged, so nothing is done.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Unselecting only restores the normal weight, because the next onTabSelected
                // resets the icons of both tabs.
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

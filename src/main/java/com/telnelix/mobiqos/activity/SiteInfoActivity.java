/*
 * Shows one site, named by the siteKey intent extra, as pages of a ViewPager: general info, VLR
 * data, and a KPI page added only when the stored user permissions pass PermissionUtils with code
 * 1005. Swiping is blocked, so pages change only through the bottom navigation. Tapping an item
 * moves the pager, and the pager's page-change callback then marks the matching menu item as
 * checked. The KPI menu item is hidden whenever its page is not added, so menu positions keep
 * matching page positions.
 */
package com.telnelix.mobiqos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import app.benchmark.SiteInfoFragment;
import app.benchmark.SiteKpiFragment;
import app.benchmark.SiteVlrFragment;
import app.ui.list.FragmentsPagerAdapter;
import app.util.PermissionUtils;
import app.util.UserSessionManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telnelix.mobiqos.R;

public class SiteInfoActivity extends AppCompatActivity {

    //region control
    private ViewPager viewPager;
    BottomNavigationView bottomNavigation;
    //endregion

    //region variable
    boolean initialized = false;
    /**
     * Menu item checked for the current page; null until the first page change, when item 0 is the
     * one unchecked.
     */
    MenuItem selectedMenuItem;
    SiteInfoFragment infoFragment;
    SiteVlrFragment vlrFragment;
    SiteKpiFragment kpiFragment;
    String siteKey;
    boolean hasKpiAccess;
    UserSessionManager userSession;
    //endregion

    void setupPagerAdapter() {
        // Fragments are added in the order info, VLR, KPI, which must match the menu item order
        // and the indexes used in the navigation listener.
        FragmentsPagerAdapter adapter = new FragmentsPagerAdapter(getSupportFragmentManager(), 1);

        infoFragment = SiteInfoFragment.newInstance(siteKey);
        adapter.addFragment(infoFragment);

        vlrFragment = SiteVlrFragment.newInstance(siteKey);
        adapter.addFragment(vlrFragment);

        // Without KPI access only two pages exist, and the KPI menu item is hidden, so index 2 is
        // never requested.
        if(hasKpiAccess){
            kpiFragment = SiteKpiFragment.newInstance(siteKey);
            adapter.addFragment(kpiFragment);
        }


        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_info);

        if (initialized)
            return;

        Intent intent = getIntent(); // gets the previously created intent
        // Passed to every page fragment and used as the action bar title.
        siteKey = intent.getStringExtra("siteKey");

        getSupportActionBar().setTitle(siteKey);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        //region init view pager
        userSession = new UserSessionManager(this);

        viewPager = (ViewPager) findViewById(R.id.viewpager_site_info);
        // Keeps up to two pages on each side alive, so all three fragments stay in memory while
        // switching.
        viewPager.setOffscreenPageLimit(2);

        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation_site_info);
        hasKpiAccess = PermissionUtils.isPermitted(userSession.getUserPermission(), 1005);
        if (!hasKpiAccess) {
            MenuItem item = bottomNavigation.getMenu().findItem(R.id.action_site_info_kpi);
            item.setVisible(false);
        }

        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_site_info_info:
                        viewPager.setCurrentItem(0);
                        break;
                    case R.id.action_site_info_vlr_data:
                        viewPager.setCurrentItem(1);
                        break;
                    case R.id.action_site_info_kpi:
                        viewPager.setCurrentItem(2);
                        break;
                    default:
                        return false;
                }

                // Returning false stops the view from marking the item itself; onPageSelected does
                // the checking once the pager moves.
                return false;
            }

        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Example: from the start, tapping VLR calls setCurrentItem(1), so here item 0 is
                // unchecked and item 1 is checked and remembered.
                if (selectedMenuItem != null)
                    selectedMenuItem.setChecked(false);
                else
                    bottomNavigation.getMenu().getItem(0).setChecked(false);

                bottomNavigation.getMenu().getItem(position).setChecked(true);
                selectedMenuItem = bottomNavigation.getMenu().getItem(position);
            }
        });

        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consuming every touch disables swiping between pages.
                return true;
            }
        });
        //endregion

        //region fragments
        setupPagerAdapter();

        initialized = true;
        //endregion
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; other items get the default handling.
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }
}

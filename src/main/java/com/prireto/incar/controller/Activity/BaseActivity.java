/*
 * A base activity that builds a navigation drawer for its subclasses and routes menu taps to the
 * app's screens. A subclass calls setContentView in onCreate, which runs initViews: the six-row
 * menu goes into a RecyclerView, and an ActionBarDrawerToggle is tied to the toolbar. That toggle
 * must exist before onPostCreate, onConfigurationChanged and onOptionsItemSelected use it.
 * selectItem reads and writes the selected screen index kept in PreferenceStore, which every
 * activity shares. Seats and Climate replace the current activity, while Device Name, Settings and
 * Help open on top of it.
 */
package com.prireto.incar.controller.Activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prireto.incar.controller.Authentication.AuthenticationActivity;
import com.prireto.incar.controller.Climate.ClimateActivity;
import com.prireto.incar.controller.R;
import com.prireto.incar.controller.Seats.SeatsActivity;
import com.prireto.incar.controller.Settings.HelpActivity;
import com.prireto.incar.controller.Settings.SettingsActivity;
import com.prireto.incar.controller.command.ActionTimerTask;
import com.prireto.incar.controller.command.CommandControl;
import com.prireto.incar.controller.command.CommandSender;
import com.prireto.incar.controller.menu.MenuAdapter;
import com.prireto.incar.controller.menu.MenuDividerDecoration;
import com.prireto.incar.controller.menu.SpacingDecoration;
import com.prireto.incar.controller.utilities.Utilities;
import com.prireto.incar.crypto.AppConstants;
import com.prireto.incar.crypto.ClimateConstants;
import com.prireto.incar.crypto.PreferenceStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class BaseActivity extends AppCompatActivity {


    /**
     * Set by initViews from R.id.toolbar and handed to the drawer toggle so the toolbar shows the
     * drawer icon.
     */
    public Toolbar toolbar;
    public RecyclerView recyclerView;
    /**
     * Rebuilt by initViews and setupRecyclerView; selectItem needs it to be non-null.
     */
    public RecyclerView.Adapter<?> adapter;
    public RecyclerView.LayoutManager layoutManager;
    /**
     * Menu rows in the same order as the positions handled by selectItem: 0 Seats, 1 Climate, 2
     * Device Name, 3 Settings, 4 Help, 5 demo toggle.
     */
    public List<MenuAdapter.MenuRow> data;
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    private static final String TAG = "[BaseActivity]";
    /**
     * Holds the index read from PreferenceStore at the start of selectItem. The branches compare
     * against it, and it is then set to the tapped position.
     */
    private int selectedIndex = 0;

    /**
     * Looks the title view up on every call, so the current layout must contain main_toolbar_title
     * or the cast result is null.
     */
    public final void setToolbarTitle(String newText) {
        TextView textView = (TextView) findViewById(R.id.main_toolbar_title);
        textView.setText((CharSequence) newText);
    }

    /**
     * Each call creates its own Timer for the one-shot delayed disconnect.
     */
    public void onDemoModeEnter() {
        // The exit query goes out on its own thread, so the session is closed a little later.
        CommandSender.INSTANCE.sendQuery(ClimateConstants.MessageIds.INSTANCE.exitSeats());
        new Timer().schedule(new ActionTimerTask(CommandControl.INSTANCE::disconnect), AppConstants.JsonKeys.exitDisconnectDelay());
    }

    /**
     * An empty hook here; the demo-mode branch of selectItem calls it, so subclasses override it
     * to show the text.
     */
    public void showMessage(String str) {
    }

    /**
     * Handles a tap on the menu row at the given position, then closes the drawer and finishes
     * this activity when the branch says so. For example, if the stored index is 1 (Climate) and
     * the user taps 0, index 0 is stored, the current activity is finished, Seats is started and
     * this activity finishes. Tapping the row already showing starts nothing and keeps the
     * activity.
     */
    public final void selectItem(int position) {
        // The stored index is the screen showing now; a side screen's back resets it.
        selectedIndex = PreferenceStore.instance.getSelectedIndex();
        // Only the branches that move to a new main screen, or that leave demo mode, keep this
        // true.
        boolean finish = true;

        switch (position) {
            case 0: {
                PreferenceStore.instance.setSelectedIndex(position);
                if (selectedIndex != 0) {
                    Utilities.INSTANCE.finishCurrentActivity();
                    startActivity(new Intent(this, SeatsActivity.class));
                } else {
                    finish = false;
                }
            }
            break;

            case 1: {
                PreferenceStore.instance.setSelectedIndex(position);
                if (selectedIndex != 1) {
                    Utilities.INSTANCE.finishCurrentActivity();
                    startActivity(new Intent(this, ClimateActivity.class));
                } else {
                    finish = false;
                }
            }
            break;

            case 2: {
                // In demo mode the Device Name row does nothing, and the stored index stays
                // unchanged.
                if (!PreferenceStore.instance.isDemoMode())
                {
                    PreferenceStore.instance.setSelectedIndex(position);
                    if (selectedIndex != 2) {
                        // Side screens are stacked on top, so this activity is not finished.
                        startActivity(new Intent(this, DeviceNameActivity.class));
                    }
                }
                finish = false;
            }
            break;

            case 3: {
                PreferenceStore.instance.setSelectedIndex(position);
                if (selectedIndex != 3) {
                    startActivity(new Intent(this, SettingsActivity.class));
                }
                finish = false;
            }
            break;

            case 4: {
                PreferenceStore.instance.setSelectedIndex(position);
                if (selectedIndex != 4) {
                    startActivity(new Intent(this, HelpActivity.class));
                }
                finish = false;
            }
            break;

            // Toggles demo mode without storing an index. Leaving demo mode opens authentication
            // and finishes this activity. Entering it closes the vehicle session and stays here.
            case 5: {
                boolean b = PreferenceStore.instance.isDemoMode();
                if (b) {
                    PreferenceStore.instance.setDemoMode(false);
                    startActivity(new Intent(this, AuthenticationActivity.class));
                } else {
                    onDemoModeEnter();
                    showMessage(getString(R.string.demoMode));
                    PreferenceStore.instance.setDemoMode(true);
                    finish = false;
                }
            }
            break;

            // Positions outside 0 to 5 change nothing except the local index and the drawer.
            default:
                finish = false;
                break;
        }

        // maintain the index of the selected item
        selectedIndex = position;

        // change the adapter's selected item, if required
        adapter.notifyDataSetChanged();

        // The drawer is closed before a possible finish, so the menu is never left open on a
        // returning screen.
        drawerLayout.closeDrawer(GravityCompat.START);

        if(finish) {
            finish();
        }
    }

    /**
     * Binds the toolbar, menu list and drawer from the content view just set, so the layout must
     * contain all four view ids.
     */
    protected final void initViews() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.recyclerView = findViewById(R.id.RecyclerView);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        this.recyclerView.setHasFixedSize(false);
        // Spacing plus a divider decoration between rows.
        this.recyclerView.addItemDecoration((RecyclerView.ItemDecoration) new SpacingDecoration(180, 2));
        this.recyclerView.addItemDecoration((RecyclerView.ItemDecoration) new MenuDividerDecoration(this));
        this.data = new ArrayList<>();
        // The two main rows carry their own active and normal icons. The sub rows all reuse the
        // seats icons.
        this.data.add(new MenuAdapter.MenuRow(MenuAdapter.Companion.getTYPE_MAIN(), getString(R.string.Seats), R.drawable.ic_menu_seats_active, R.drawable.ic_menu_seats_normal));
        this.data.add(new MenuAdapter.MenuRow(MenuAdapter.Companion.getTYPE_MAIN(), getString(R.string.Climate), R.drawable.ic_menu_climate_active, R.drawable.ic_menu_climate_normal));
        this.data.add(new MenuAdapter.MenuRow(MenuAdapter.Companion.getTYPE_SUB(), getString(R.string.DeviceName), R.drawable.ic_menu_seats_active, R.drawable.ic_menu_seats_normal));
        this.data.add(new MenuAdapter.MenuRow(MenuAdapter.Companion.getTYPE_SUB(), getString(R.string.Settings), R.drawable.ic_menu_seats_active, R.drawable.ic_menu_seats_normal));
        this.data.add(new MenuAdapter.MenuRow(MenuAdapter.Companion.getTYPE_SUB(), getString(R.string.Help), R.drawable.ic_menu_seats_active, R.drawable.ic_menu_seats_normal));
        this.data.add(new MenuAdapter.MenuRow(MenuAdapter.Companion.getTYPE_SUB(), getString(R.string.EnterDemo), R.drawable.ic_menu_seats_active, R.drawable.ic_menu_seats_normal));
        this.adapter = new MenuAdapter(this.data, this);
        this.recyclerView.setAdapter(this.adapter);
        // This layout manager replaces the vertical one set above.
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                this.toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            // Both overrides only pass through to the toggle, which animates the toolbar icon as
            // the drawer moves.
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };


        // Registering the toggle as a listener keeps its icon state in step with the drawer when
        // it is opened by swiping.
        drawerLayout.addDrawerListener((DrawerLayout.DrawerListener) drawerToggle);
        drawerToggle.syncState();

        // Restores the index of the screen last chosen in any activity.
        selectedIndex = PreferenceStore.instance.getSelectedIndex();
    }


    /**
     * Recreates the adapter over the existing data list, so initViews must have run first to set
     * recyclerView and data.
     */
    protected final void setupRecyclerView() {
        this.adapter = new MenuAdapter(this.data, this);
        this.recyclerView.setAdapter(this.adapter);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        selectedIndex = PreferenceStore.instance.getSelectedIndex();
    }

    /**
     * With no call to super, a back press while the drawer is closed is consumed and the activity
     * stays open; subclasses can override this.
     */
    @Override
    public void onBackPressed() {
        View drawerLayout = findViewById(R.id.drawer_layout);
        if (((DrawerLayout) drawerLayout).isDrawerOpen(GravityCompat.START)) {
            ((DrawerLayout) drawerLayout).closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        // The views must be inflated first so that initViews can find them.
        super.setContentView(layoutResId);
        initViews();
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}

/*
 * Runs the app's main screen: a toolbar, a left navigation drawer and one content frame into which
 * shared BaseFragment instances are swapped as drawer items are chosen. initViews must run before
 * initData, because initData writes into the header views and menu that initViews finds and
 * inflates. useFrame tracks the fragment now visible and oldFrame the one shown before the last
 * switchContent, while the toolbar subtitle follows each switch. A ModScanTask created in initData
 * decides which first item the options menu offers. Intent extras can raise a notice dialog or an
 * exit-only dialog at startup.
 */
package com.cc.dsmmNew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.strings.crypto.codec.core.StringDecoder;
import com.cc.dsmmNew.base.BaseActivity;
import com.cc.dsmmNew.base.BaseFragment;
import com.cc.dsmmNew.config.AppConfig;
import com.cc.dsmmNew.archive.DialogUtils;
import com.cc.dsmmNew.archive.DisplayUtils;
import com.cc.dsmmNew.fragment.ObbFileFragment;
import com.cc.dsmmNew.fragment.ObbFileFragment2;
import com.cc.dsmmNew.fragment.ObbListFragment;
import com.cc.dsmmNew.fragment.ObbSelectFragment;
import com.cc.dsmmNew.fragment.OptionsFragment;
import com.cc.dsmmNew.task.ModScanTask;
import com.cc.dsmmNew.views.CircleImageView;
import com.cc.dsmmNew.views.ImageDialog;

import org.litepal.LitePal;

import hook.ActivityHook;

public class MainActivity extends BaseActivity {
    /**
     * Fragment currently visible in frame R.id.cp. switchContent hides it before showing the next
     * one, so addFragment in initViews sets it first.
     */
    private BaseFragment useFrame;
    /**
     * Only switchContent sets this. backOldFragment leaves it alone, so returning to a fragment
     * does not overwrite the remembered one.
     */
    private BaseFragment oldFrame;
    /**
     * Created in initData. onPrepareOptionsMenu and the menu actions call it, so initData must run
     * before the options menu is prepared.
     */
    private ModScanTask modManager;
    private FrameLayout contentFrame;
    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private TextView nameText;
    private TextView versionText;
    private TextView infoText;
    private CircleImageView avatarImage;
    /**
     * Starts at 0, so the first back press is always millions of milliseconds past it and only
     * shows the toast.
     */
    private long lastBackPressTime;

    public void setUseFrame(BaseFragment baseFragment) {
        this.useFrame = baseFragment;
    }

    public BaseFragment getUseFrame() {
        return this.useFrame;
    }

    /**
     * Only records the reference. No fragment transaction runs and the subtitle does not change.
     */
    public void setOldFrame(BaseFragment baseFragment) {
        this.oldFrame = baseFragment;
    }

    public BaseFragment getOldFrame() {
        return this.oldFrame;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Called ahead of super.onCreate, so it runs before any setup the base class does in
        // onCreate.
        ActivityHook.beforeCreate(this, StringDecoder.decode(StringDecoder.decode("")));
        super.onCreate(bundle);
    }

    @Override
    public void initContentView() {
        this.setContentView(R.layout.a2);
    }

    @Override
    public void initViews() {
        this.contentFrame = this.findViewById(R.id.cp);
        // The content frame and the app bar are both pushed down by the status bar height, which
        // keeps their tops below it.
        this.contentFrame.setPadding(0, DisplayUtils.getStatusBarHeight(this), 0, 0);
        this.coordinatorLayout = this.findViewById(R.id.cl);
        this.appBarLayout = this.findViewById(R.id.cm);
        this.appBarLayout.setPadding(0, DisplayUtils.getStatusBarHeight(this), 0, 0);
        this.toolbar = this.findViewById(R.id.cn);
        // The toolbar becomes the action bar before the drawer toggle is built, so both the toggle
        // icon and the options menu attach to it.
        this.setSupportActionBar(this.toolbar);
        this.drawerLayout = this.findViewById(R.id.ci);
        this.navigationView = this.findViewById(R.id.cj);
        // Uses replace rather than switchContent because there is no current fragment to hide yet.
        // It also gives useFrame its first value.
        this.addFragment(
                ObbFileFragment.getInstance());
        // The two string resources are the accessibility descriptions for the drawer's open and
        // closed states.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, this.toolbar, R.string.af, R.string.ag);
        // syncState makes the toolbar icon match the drawer's current state, and the listener
        // keeps it in step as the drawer moves.
        drawerToggle.syncState();
        this.drawerLayout.setDrawerListener(drawerToggle);
        this.navigationView.inflateHeaderView(R.layout.ap);
        this.navigationView.inflateMenu(R.menu.b);
        this.setupNavigationListener(this.navigationView);
        // Index 0 is the header inflated just above, so inflation must come first.
        View headerView = this.navigationView.getHeaderView(0);
        this.avatarImage = headerView.findViewById(R.id.dt);
        this.nameText = headerView.findViewById(R.id.du);
        this.versionText = headerView.findViewById(R.id.dv);
        this.infoText = headerView.findViewById(R.id.dw);
    }

    @Override
    public void initData() {
        this.avatarImage.setImageResource(R.drawable.aa);
        this.nameText.setText(StringDecoder.decode(StringDecoder.decode("")));
        this.versionText.setText(new StringBuffer().append(StringDecoder.decode(StringDecoder.decode(""))).append(this.getString(R.string.as)).toString());
        this.infoText.setText(StringDecoder.decode(StringDecoder.decode("")));
        // Opens the LitePal database now, creating it if it does not exist, before any fragment
        // reads from it.
        LitePal.getDatabase();
        Intent intent = this.getIntent();
        String noticeMessage = intent.getStringExtra(StringDecoder.decode(StringDecoder.decode("")));
        String exitMessage = intent.getStringExtra(StringDecoder.decode(StringDecoder.decode("")));
        // The exit message wins: when both extras are present, only the exit dialog appears. Null
        // or empty extras show nothing.
        if (exitMessage != null && !exitMessage.equals("")) {
            // Confirming this dialog closes the app
            AlertDialog.Builder builder = DialogUtils.buildMessageDialog(this, StringDecoder.decode(StringDecoder.decode("")), exitMessage);
            builder.setPositiveButton(StringDecoder.decode(StringDecoder.decode("")), new ExitDialogListener());
            // Non-cancelable, so back presses and outside touches cannot dismiss it. Only the
            // positive button ends it.
            builder.setCancelable(false);
            builder.show();
        } else if (noticeMessage != null && !noticeMessage.equals("")) {
            DialogUtils.showMessageDialog(this, StringDecoder.decode(StringDecoder.decode("")), noticeMessage);
        }

        this.modManager = new ModScanTask(this);
        // A scan starts at launch only when the config flag is set and no scan is already running.
        if (AppConfig.scanAtStart && !this.modManager.isRunning()) {
            this.modManager.startScan(AppConfig.modsSearchPath);
        }

        // Drops item fx from the drawer menu after it was inflated, so that entry is never
        // offered.
        this.navigationView.getMenu().removeItem(R.id.fx);
    }

    @Override
    public void initListeners() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stays true for both back-key branches, so the back key is always consumed here and never
        // reaches default handling.
        boolean handled = true;
        // Back key closes an open drawer first, otherwise asks to exit
        if (keyCode == KeyEvent.KEYCODE_BACK && this.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            this.drawerLayout.closeDrawer(Gravity.LEFT);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.exit();
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Unlike switchContent, this replaces whatever is in R.id.cp and leaves oldFrame unchanged.
     */
    private void addFragment(BaseFragment baseFragment) {
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.cp, baseFragment);
        transaction.commit();
        this.setUseFrame(baseFragment);
        this.toolbar.setSubtitle(baseFragment.getTitle());
    }

    private void setupNavigationListener(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(new DrawerItemListener());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu is rebuilt on every preparation, so clearing it stops items from piling up.
        menu.clear();
        // The first item reflects the scan state. While scanning it is id 20000, which opens the
        // progress view; when idle it is 20001, which opens the setup dialog.
        if (this.modManager.isRunning()) {
            menu.add(1, 20000, 0, StringDecoder.decode(StringDecoder.decode("")));
        } else {
            menu.add(1, 20001, 0, StringDecoder.decode(StringDecoder.decode("")));
        }

        menu.add(0, 20004, 0, StringDecoder.decode(StringDecoder.decode("")));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case 20000:
                this.modManager.startProgress();
                break;
            case 20001:
                this.modManager.showSetupDialog();
                break;
            case 20004:
                this.showAboutDialog();
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }

        return handled;
    }

    /**
     * Choosing the fragment already shown does nothing. Example: going from the file fragment to
     * the list fragment for the first time hides the file fragment, adds the list fragment, and
     * stores the file fragment as oldFrame. Later switches use hide and show, so fragment state
     * survives between switches.
     */
    public void switchContent(BaseFragment baseFragment) {
        if (this.useFrame != baseFragment) {
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            if (!baseFragment.isAdded()) {
                transaction.hide(this.useFrame).add(R.id.cp, baseFragment).commit();
            } else {
                transaction.hide(this.useFrame).show(baseFragment).commit();
            }

            this.setOldFrame(this.getUseFrame());
            this.setUseFrame(baseFragment);
            this.toolbar.setSubtitle(baseFragment.getTitle());
        }

    }

    /**
     * Same transaction as switchContent, but oldFrame is kept, so the earlier fragment stays
     * remembered after going back.
     */
    public void backOldFragment(BaseFragment baseFragment) {
        if (this.useFrame != baseFragment) {
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            if (!baseFragment.isAdded()) {
                transaction.hide(this.useFrame).add(R.id.cp, baseFragment).commit();
            } else {
                transaction.hide(this.useFrame).show(baseFragment).commit();
            }

            this.setUseFrame(baseFragment);
            this.toolbar.setSubtitle(baseFragment.getTitle());
        }

    }

    public void setToolbarSubTitle(String title) {
        this.toolbar.setSubtitle(title);
    }

    /**
     * selectedId must exist in the drawer menu, because findItem returns null for unknown ids,
     * such as R.id.fx after initData removes it.
     */
    public void checkedNavigationViewItem(int selectedId) {
        this.navigationView.getMenu().findItem(selectedId).setChecked(true);
    }

    public void openDrawerLayout() {
        this.drawerLayout.openDrawer(Gravity.LEFT);
    }

    public void initSearchModPath() {
        this.modManager.showPathDialog();
    }

    private void showAboutDialog() {
        // Inflated with no parent, so the root's layout parameters are ignored and the dialog
        // sizes the view itself.
        View aboutView = this.getLayoutInflater().inflate(R.layout.bc, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView titleText = aboutView.findViewById(R.id.fg);
        TextView linkText = aboutView.findViewById(R.id.fh);
        titleText.setText(
                new StringBuffer().append(this.getString(R.string.a)).append(StringDecoder.decode(StringDecoder.decode(""))).append(this.getString(R.string.as)).append(StringDecoder.decode(StringDecoder.decode(""))).toString()
        );
        linkText.setText(Html.fromHtml(StringDecoder.decode(StringDecoder.decode(""))));
        // Without LinkMovementMethod, links in the HTML text would show but would not respond to
        // taps.
        linkText.setMovementMethod(LinkMovementMethod.getInstance());
        builder.setView(aboutView);
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Since 100 is never 1, this comes down to requestCode == 100. Example: request 100 with
        // RESULT_CANCELED and null data still refreshes the list.
        if ((requestCode != 1 || resultCode != Activity.RESULT_OK || data == null) && requestCode == 100) {
            // The refresh flag is set before loadData so that the load does not skip its work.
            ObbListFragment.getInstance().setNeedsRefresh(true);
            ObbListFragment.getInstance().loadData();
        }

    }

    public void exit() {
        // A second call within two seconds closes the app
        if (System.currentTimeMillis() - this.lastBackPressTime > 2000L) {
            // The time is stored only on this path. Example: a press at 10000 ms shows the toast,
            // and a press at 11500 ms (1500 ≤ 2000) exits. A press at 12500 ms instead (2500 >
            // 2000) would show the toast again and restart the window.
            Toast.makeText(this, StringDecoder.decode(StringDecoder.decode("")), 0).show();
            this.lastBackPressTime = System.currentTimeMillis();
        } else {
            this.finish();
            // finish alone ends only this activity. System.exit(0) then ends the whole process.
            System.exit(0);
        }

    }

    /**
     * Holds the enclosing activity so the click handler can close it and end the process, the same
     * way the second back press in exit does.
     */
    class ExitDialogListener implements DialogInterface.OnClickListener {
        private final MainActivity activity;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            this.activity.finish();
            System.exit(0);
        }

        ExitDialogListener() {
            super();
            this.activity = MainActivity.this;
        }
    }

    /**
     * Turns drawer item ids into actions: fragment items go through switchContent, three items
     * start activities found by class name, and one shows an ImageDialog. Every id, unknown ones
     * included, is then marked checked, the drawer closes, and true is returned.
     */
    class DrawerItemListener implements NavigationView.OnNavigationItemSelectedListener {
        MainActivity activity;

        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.ft:
                    this.activity.switchContent(
                            ObbFileFragment.getInstance());
                    break;
                case R.id.fu:
                    this.activity.switchContent(
                            ObbSelectFragment.getInstance());
                    break;
                case R.id.fw:
                    this.activity.switchContent(
                            ObbFileFragment2.getInstance());
                    break;
                case R.id.fz:
                    this.activity.switchContent(
                            ObbListFragment.getInstance());
                    break;
                case R.id.g1: {
                    Class activityClass;
                    try {
                        activityClass = Class.forName(StringDecoder.decode(StringDecoder.decode("")));
                    } catch (ClassNotFoundException e) {
                        // Turns the checked exception into an Error, which the listener does not
                        // catch, so a missing class fails the tap rather than being ignored.
                        throw new NoClassDefFoundError(e.getMessage());
                    }


                    Intent intent = new Intent(this.activity, activityClass);
                    // Passes AppConfig.storedKey to the started activity along with the other
                    // extras.
                    intent.putExtra(StringDecoder.decode(StringDecoder.decode("")), AppConfig.storedKey);
                    intent.putExtra(StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")));
                    intent.putExtra(StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")));
                    this.activity.startActivity(intent);
                    break;
                }
                case R.id.g2: {
                    Class activityClass;
                    try {
                        activityClass = Class.forName(StringDecoder.decode(StringDecoder.decode("")));
                    } catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                    }


                    Intent intent = new Intent(this.activity, activityClass);
                    intent.putExtra(StringDecoder.decode(StringDecoder.decode("")), AppConfig.storedKey);
                    intent.putExtra(StringDecoder.decode(StringDecoder.decode("")), StringDecoder.decode(StringDecoder.decode("")));
                    this.activity.startActivity(intent);
                    break;
                }
                case R.id.g4: {
                    Class activityClass;
                    try {
                        activityClass = Class.forName(StringDecoder.decode(StringDecoder.decode("")));
                    } catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                    }


                    Intent intent = new Intent(this.activity, activityClass);
                    // Starts the activity with no extras, unlike the other two class-name items.
                    this.activity.startActivity(intent);
                    break;
                }
                case R.id.g6: {
                    ImageDialog imageDialog = new ImageDialog(this.activity);
                    imageDialog.show();
                    break;
                }
                case R.id.g8:
                    // This case runs on into default, which only breaks, so nothing more happens.
                    this.activity.switchContent(
                            OptionsFragment.getInstance());
                default:
                    break;
            }

            menuItem.setChecked(true);
            // Closing every drawer after any selection returns the user to the content that was
            // just switched to.
            this.activity.drawerLayout.closeDrawers();
            return true;
        }

        DrawerItemListener() {
            super();
            this.activity = MainActivity.this;
        }
    }
}

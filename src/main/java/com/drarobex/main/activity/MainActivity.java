/*
 * Hosts a three-page tab screen. onCreate builds the main, circle and my fragments, puts them into
 * a pager in that order, and keeps the three bottom tab icons and labels in step with the selected
 * page through onPageSelected and updateTabSelection. The AppContext exit flag, checked in
 * onCreate and onNewIntent, and a boolean intent extra both make the activity finish and end the
 * app instead of showing content. Back presses go first to an overlay, then to the current page,
 * then step back to the home tab and need a second press within one second to exit. handleMessage
 * passes numbered messages on to the fragments whose views exist.
 */
package com.drarobex.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.feilun.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.LchaService;
import com.drarobex.main.View.UIViewPager;
import com.drarobex.main.adapter.TabFragmentPagerAdapter;
import com.drarobex.main.fragment.BaseFragment;
import com.drarobex.main.fragment.CircleFragment;
import com.drarobex.main.fragment.MainFragment;
import com.drarobex.main.fragment.MyFragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;

import unnamed.StringDecoder;
import unnamed.PreferenceStore;
import unnamed.AppContext;
import unnamed.ApiClient;

public class MainActivity extends BaseActivity {
    /**
     * Pages in adapter order: index 0 main, 1 circle, 2 my. onBackPressed casts the entry at the
     * pager's current item, so this order must match the indices used by the tab methods.
     */
    public ArrayList pagerFragments = new ArrayList<>();
    public MainFragment mainFragment;
    public BaseFragment myFragment,circleFragment,overlayFragment;
    public int initialTab = 1;

    /**
     * Must run before bindViews and before onCreate fills pagerFragments, since both read these
     * fields.
     */
    public final void createFragments(){
        circleFragment = new CircleFragment();
        mainFragment = new MainFragment();
        myFragment = new MyFragment();
    }

    public TextView mainTabText, loopTabText;
    public ImageView myTabIcon, mainTabIcon, loopTabIcon, myRedDot;
    public TextView myTabText;
    public View.OnClickListener tabClickListener;
    public UIViewPager viewPager;
    /**
     * Needs the content view set first. One listener serves all three tab groups and dispatches on
     * the clicked view's id. The closing updateRedDot call makes the dot match AppContext from the
     * first frame.
     */
    private void bindViews(){
        myTabIcon = findViewById(R.id.my_button);
        myTabText = findViewById(R.id.my_button_text);
        mainTabIcon = findViewById(R.id.main_button);
        mainTabText = findViewById(R.id.main_button_text);
        loopTabIcon = findViewById(R.id.loop_button);
        loopTabText = findViewById(R.id.loop_button_text);
        myRedDot = findViewById(R.id.my_button_red);
        tabClickListener = ( v)->{
                onTabClicked(v);
        };

        findViewById(R.id.main_button_group).setOnClickListener(tabClickListener);
        findViewById(R.id.my_button_group).setOnClickListener(tabClickListener);
        findViewById(R.id.loop_button_group).setOnClickListener(tabClickListener);

        updateRedDot();
    }

    public void updateRedDot() {
        if (AppContext.hasRedDot()) {
            myRedDot.setVisibility(View.VISIBLE);
        } else {
            myRedDot.setVisibility(View.GONE);
        }
    }



    /**
     * Switches pages without animation. The tab bar is not repainted here; the page-change
     * listener added in onCreate calls updateTabSelection once the pager changes page.
     */
    public final void onTabClicked(View v){
        switch (v.getId()){


            case R.id.main_button_group:
                viewPager.setCurrentItem(0,false);


                break;
            case R.id.loop_button_group:
                viewPager.setCurrentItem(1,false);

                break;

            case R.id.my_button_group:
                viewPager.setCurrentItem(2,false);

                break;

        }
    }

    /**
     * Highlights exactly one tab. The given page's icon gets its checked drawable and the
     * main_high color, and the other two get plain drawables and the grey color. A position
     * outside 0 to 2 changes nothing.
     */
    public final void updateTabSelection(int position) {
        switch (position) {
            case 0:
                loopTabIcon.setImageResource(R.drawable.circle_tab_icon);
                loopTabText.setTextColor(AppContext.getColor(R.color.drarobex_grep));
                mainTabIcon.setImageResource(R.drawable.main_tab_checked_icon);
                mainTabText.setTextColor(AppContext.getColor(R.color.main_high));
                myTabIcon.setImageResource(R.drawable.my_tab_icon);
                myTabText.setTextColor(AppContext.getColor(R.color.drarobex_grep));
                break;

            case 1:
                loopTabIcon.setImageResource(R.drawable.circle_tab_checked_icon);
                loopTabText.setTextColor(AppContext.getColor(R.color.main_high));
                mainTabIcon.setImageResource(R.drawable.main_tab_icon);
                mainTabText.setTextColor(AppContext.getColor(R.color.drarobex_grep));
                myTabIcon.setImageResource(R.drawable.my_tab_icon);
                myTabText.setTextColor(AppContext.getColor(R.color.drarobex_grep));
                break;
            case 2:
                loopTabIcon.setImageResource(R.drawable.circle_tab_icon);
                loopTabText.setTextColor(AppContext.getColor(R.color.drarobex_grep));
                mainTabIcon.setImageResource(R.drawable.main_tab_icon);
                mainTabText.setTextColor(AppContext.getColor(R.color.drarobex_grep));
                myTabIcon.setImageResource(R.drawable.my_tab_selected_icon);
                myTabText.setTextColor(AppContext.getColor(R.color.main_high));
                break;
        }
    }

    private static void killProcess() {
        Process.killProcess(Process.myPid());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With the exit flag set, the activity finishes without inflating a layout. The process is
        // killed 100 ms later on the app handler, which gives the finish call time to take effect
        // first.
        if (AppContext.shouldExit) {
            finish();
            AppContext.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    killProcess();
                }
            }, 100);
            // Returning here leaves viewPager and the fragments null, and none of the setup below
            // runs.
            return;
        }
        setContentView(R.layout.main_activity_layout);
        createFragments();
        bindViews();


        viewPager = findViewById(R.id.main_activity_view_pager);
        pagerFragments.add(mainFragment);
        pagerFragments.add(circleFragment);
        pagerFragments.add(myFragment);
        TabFragmentPagerAdapter adapter = new TabFragmentPagerAdapter(getSupportFragmentManager(), pagerFragments);
        viewPager.setAdapter(adapter);


        // With only three pages, a limit of 3 keeps every page's fragment and view in the pager,
        // so switching tabs does not recreate them.
        viewPager.setOffscreenPageLimit(3);


        // Opens on circle (index 1) only when ApiClient enables that tab, the main tab is not set
        // first, and the stored flag, which defaults to true, reads false. Every other case opens
        // on main. updateTabSelection is called directly because the page listener is only
        // attached below.
        if (ApiClient.getInstance().isCircleTabEnabled()
                && !ApiClient.getInstance().isMainTabFirst()
                && !PreferenceStore.getInstance().getBoolean(StringDecoder.decode("", ""), true)) {
            viewPager.setCurrentItem(1);
            updateTabSelection(1);
        } else {
            // start from main tab
            viewPager.setCurrentItem(0);
            updateTabSelection(0);
        }



        // Only onPageSelected does work. Every page change, whether by swipe or by setCurrentItem,
        // repaints the tab bar.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateTabSelection(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // A true boolean extra asks the app to exit. The activity finishes and AppContext.exitApp
        // runs on a later turn of the handler.
        Intent intent = getIntent();
        if (intent != null
                && intent.getExtras() != null
                && intent.getExtras().getBoolean(StringDecoder.decode("", ""))) {

            finish();
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    AppContext.exitApp();
                }
            });
        }

      setupTestButtons();


    }


    /**
     * Wires two diagnostic buttons. The HTTP button starts a thread for the blocking request,
     * while testDnsLookup starts its own thread.
     */
    public final void setupTestButtons() {
        findViewById(R.id.testhttp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        testHttpConnection();
                    }
                }).start();
            }
        });

        findViewById(R.id.testdns).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                testDnsLookup();
            }
        });
        // Same exit-extra handling as onCreate: a true flag finishes the activity and posts
        // AppContext.exitApp.
        Intent intent = getIntent();
        if (intent != null
                && intent.getExtras() != null
                && intent.getExtras().getBoolean(StringDecoder.decode("", ""))) {
            finish();
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    AppContext.exitApp();
                }
            });
        }
    }
    /**
     * Blocks on network I/O, so it must run off the main thread, as the testhttp button arranges.
     * It sets one request header and 30-second connect and read timeouts, prints each response
     * line to stdout and disconnects in finally, then logs the elapsed milliseconds. Any failure,
     * including a timeout, only prints a stack trace, and no time is logged.
     */
    public static void testHttpConnection() {

        try {
            long beforeTime = System.currentTimeMillis();
            URL url = new URL(StringDecoder.decode("",""));
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestProperty(StringDecoder.decode("",""), StringDecoder.decode("",""));
            urlConn.setConnectTimeout(30 * 1000);
            urlConn.setReadTimeout(30 * 1000);

            try (BufferedReader in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()))) {
                String line = null;
                while ((line = in.readLine()) != null) {
                    System.out.println(line);
                }
            } finally {
                urlConn.disconnect();
            }
            long afterTime = System.currentTimeMillis();
            Log.i(StringDecoder.decode("", ""), String.format(StringDecoder.decode("",""), afterTime - beforeTime));
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Resolves one name to all its addresses on a new thread, since InetAddress.getAllByName can
     * block. A failed lookup throws UnknownHostException, which is caught and printed, and then no
     * time is logged.
     */
    public void testDnsLookup() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    long beforeTime = System.currentTimeMillis();
                    String domainName = StringDecoder.decode("","");
                    InetAddress[] addressList = InetAddress.getAllByName(domainName);
                    for (InetAddress address : addressList) {
                        printDnsResult(domainName, address);
                    }
                    long afterTime = System.currentTimeMillis();
                    Log.i(StringDecoder.decode("",""), String.format(StringDecoder.decode("",""), afterTime - beforeTime));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Writes one block per address to stdout: a header, then the queried name, canonical host
     * name, host name and numeric address. getCanonicalHostName can do a reverse lookup and block,
     * which is why the caller runs off the main thread.
     */
    public static void printDnsResult(String domainName, InetAddress address) {
        System.out.println(StringDecoder.decode("",""));
        System.out.println(StringDecoder.decode("","")+ domainName);
        System.out.println(StringDecoder.decode("","")+ address.getCanonicalHostName());
        System.out.println(StringDecoder.decode("","")+ address.getHostName());
        System.out.println(StringDecoder.decode("","")+ address.getHostAddress());
    }

    /**
     * Like a tab click, this jumps without animation and relies on the page listener to repaint
     * the tab bar.
     */
    public void showCircleTab() {
        viewPager.setCurrentItem(1,false);
    }


    public void showMainTab() {
        viewPager.setCurrentItem(0,false);
    }

    /**
     * Counts back presses in the current one-second window. The runnable below and onPause reset
     * it to 0.
     */
    public int backPressCount;
    public Runnable resetBackPressRunnable = new Runnable() {
        @Override
        public void run() {
            backPressCount = 0;
        }
    };
    // The first press shows a hint; a second press within one second lets the exit go on.
    public final boolean showExitHint() {
        backPressCount++;
        if (backPressCount == 1) {
            Toast.makeText(MainActivity.this, AppContext.getString(R.string.app_exist), Toast.LENGTH_SHORT).show();
            getHandler().postDelayed(resetBackPressRunnable, 1000);
            return true;
        } else {
            // Cancelling the reset keeps the count above 1, so any further press before onPause
            // also returns false.
            getHandler().removeCallbacks(resetBackPressRunnable);
        }
        return false;
    }
    @Override
    public void onBackPressed() {


        // Order of priority: an overlay that consumes the press, then a current page with pending
        // work, then the home-tab logic. Each earlier step that takes the press returns at once.
        if (getOverlay() != null
                && getOverlay().handleBackPress()) {
            return;
        }

        // The pager's current item is used as the list index, which relies on the list order
        // matching the pages. A page with pending work swallows the press.
        if (pagerFragments.size() > 0 && viewPager != null) {
            BaseFragment f = (BaseFragment) pagerFragments.get(viewPager
                    .getCurrentItem());
            if (f.hasPendingWork()) {

                return;
            }
        }

        // The home tab is main (0) when ApiClient puts main first, else circle (1). From another
        // tab, back moves to home with animation. On home, showExitHint decides. The exit either
        // finishes and kills the process after 100 ms or, when AppContext keeps the process, falls
        // to the default back handling.
        if (ApiClient.getInstance().isMainTabFirst()) {
            if (viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(0);
            } else {

                if (!showExitHint()) {
                    if (!AppContext.keepProcessOnExit()) {
                        finish();
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                killProcessOnExit();
                            }
                        }, 100);
                    } else {
                        super.onBackPressed();
                    }

                }
            }

        } else {

            if (viewPager.getCurrentItem() != 1) {
                viewPager.setCurrentItem(1);
            } else {

                if (!showExitHint()) {
                    if (!AppContext.keepProcessOnExit()) {
                        finish();
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                killProcessOnBackExit();
                            }
                        }, 100);
                    } else {
                        super.onBackPressed();
                    }
                }
            }
        }
    }



    public static void killProcessOnBackExit() {
        Process.killProcess(Process.myPid());
    }

    public static void killProcessOnExit() {
        Process.killProcess(Process.myPid());
    }

    /**
     * Leaving the screen cancels the pending reset and zeroes the count. A press before pausing
     * and one after resuming therefore never count as a double press.
     */
    @Override
    public void onPause() {
        super.onPause();
        getHandler().removeCallbacks(resetBackPressRunnable);
        backPressCount = 0;
    }

    /**
     * Every return to the screen re-reads the red dot. If AppContext.needsRefresh is set,
     * ApiClient refreshes; the flag is not cleared here.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateRedDot();


        if (AppContext.needsRefresh) {
            ApiClient.getInstance().refresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Same pattern as onCreate for an activity that is already running: the exit flag kills the
     * process after 100 ms. Otherwise setIntent stores the new intent, so later getIntent calls
     * return it, before the exit-extra check runs.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (AppContext.shouldExit) {
            finish();
            AppContext.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    killProcessNow();
                }
            }, 100);
            return;
        }

        setIntent(intent);
        if (intent != null
                && intent.getExtras() != null
                && intent.getExtras().getBoolean(StringDecoder.decode("", ""))) {

            finish();
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    AppContext.exitApp();
                }
            });
        }

    }

    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what){
            case 1000:
                if (myFragment != null
                        && myFragment.getView() != null) {
                    ((MyFragment)myFragment).refreshUserInfo();
                    ((MyFragment)myFragment).refreshVipState();
                }
                if (mainFragment != null
                        && mainFragment.getView() != null) {
                    mainFragment.refreshVipInfo();
                    mainFragment.refreshActiveBanner();
                }
                updateRedDot();
                return true;


            case 1001:
                if (mainFragment != null
                        && mainFragment.getView() != null) {

                    mainFragment.refreshNodeInfo();
                    mainFragment.refreshActiveBanner();

                }
                return true;

            case 1007: {

                    if (mainFragment != null
                            && mainFragment.getView() != null) {

                        mainFragment.refreshNodeInfo();

                    }

                break;
            }

        }

        // A true result here stops the message before it reaches BaseActivity.
        if (overlayFragment != null && overlayFragment.handleMessage(msg)) {
            return true;
        }
        return super.handleMessage(msg);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 102 ending in RESULT_OK starts LchaService with an action string. Request 101
        // ending in RESULT_FIRST_USER refreshes the main page's node info. All other results are
        // ignored.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 102
                && resultCode == RESULT_OK) {

                startService(new Intent(this, LchaService.class)
                        .setAction(StringDecoder.decode("", "")));

        } else if (requestCode == 101
                && resultCode == RESULT_FIRST_USER) {

            if (mainFragment != null) {
                mainFragment.refreshNodeInfo();
            }
        }
    }

    /**
     * This screen hides both the title bar and the back button, so initTitleBar has nothing to set
     * up.
     */
    @Override
    public boolean showBackButton() {
        return false;
    }

    @Override
    public void initTitleBar() {


    }

    @Override
    public boolean showTitleBar() {
        return false;
    }

    public static void killProcessNow() {
        Process.killProcess(Process.myPid());
    }

}

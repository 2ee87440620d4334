/*
 * Drives the home screen of a VPN client: the connect button with a running connection timer, the
 * current node and mode, VIP status, promotion banners and a horizontal favorites list.
 * onCreateView binds every view, routes all button taps through handleClick by view id, fills the
 * panels and may show a first-run guide overlay or a join notice dialog. Connection state comes
 * from AppContext and arrives through a local broadcast, while VIP changes arrive through a
 * receiver that is registered in onResume and dropped in onPause. Node and favorites panels are
 * also refreshed through handler messages and through results from activities started for a
 * result.
 */
package com.drarobex.main.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.feilun.main.R;
import com.drarobex.main.LchaService;
import com.drarobex.main.View.SearchView;
import com.drarobex.main.activity.DrarobexChangeModelActivity;
import com.drarobex.main.activity.DrarobexChargeActivity;
import com.drarobex.main.activity.DrarobexInviteFriendActivity;
import com.drarobex.main.activity.DrarobexLotteryActivity;
import com.drarobex.main.activity.MainActivity;
import com.drarobex.main.adapter.FavoriteRecyleAdapter;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import unnamed.AppContext;
import unnamed.ApiClient;
import unnamed.ApkUtils;
import unnamed.Clock;
import unnamed.ConfirmDialog;
import unnamed.FavoriteStore;
import unnamed.ImageLoader;
import unnamed.Logger;
import unnamed.NodeManager;
import unnamed.PreferenceStore;
import unnamed.StringDecoder;

public class MainFragment extends BaseFragment {


    /**
     * Receives back presses through hasPendingWork and is refreshed on every resume.
     */
    public SearchView searchView;

    /**
     * Marker shown while getDrawCount() is above zero and hidden with INVISIBLE otherwise, so it
     * keeps its layout space.
     */
    public View lotteryReadDot;


    /**
     * First-charge promotion group; refreshActiveBanner treats null as "views not bound yet" and
     * does nothing.
     */
    public ViewGroup firstChargeGroup;


    public TextView activeTitle;
    public TextView activeHint;

    public ViewGroup activeGroup;

    public ImageView activeImage;


    public ImageView editIcon;

    public ImageView startIcon;

    public ViewGroup connectTimeGroup;

    /**
     * Null whenever no receiver is registered; onPause resets it to null so the next
     * registerVipReceiver call builds and registers a fresh one.
     */
    public BroadcastReceiver vipStatusReceiver;

    public TextView startText;

    public TextView editText;
    public TextView connectTime;


    public TextView vipType;

    public RecyclerView favoritesList;
    public TextView chargeText;

    public ViewGroup startButton;

    public View getVipNowButton;

    public TextView getVipTime;

    public TextView inviteHint;


    public TextView nodeHint;

    public TextView nodeTitle;

    public ImageView nodeImage;

    public TextView vipTimeLeft;

    public TextView ipText;

    /**
     * Ticks once a second while connected, showing the elapsed time since
     * AppContext.connectStartTime; it stops itself by not posting again once either condition
     * fails.
     */
    public Runnable connectTimer = new Runnable() {
        @Override
        public void run() {
            if (AppContext.isConnected() && AppContext.hasConnectStart) {
                // Despite the name this is elapsed time; e.g. 3,725,000 ms gives hours 1, leaving
                // 125,000, then min 2, leaving 5,000, then sec 5.
                long timeLeft = System.currentTimeMillis() - AppContext.connectStartTime;
                long hours = timeLeft / 3600 / 1000;
                timeLeft = timeLeft - 3600 * 1000 * hours;
                long min = timeLeft / 60 / 1000;
                timeLeft = timeLeft - 60 * 1000 * min;
                long sec = timeLeft / 1000;
                String connectTimeText = String.format(StringDecoder.decode("", ""), hours, min, sec);
                getConnectTime().setText(connectTimeText);
                // Self-rescheduling on the shared handler; updateConnectTimer removes pending
                // copies before posting so ticks never stack.
                AppContext.getHandler().postDelayed(this, 1000);
            }
        }
    };

    /**
     * Registered through LocalBroadcastManager in onCreateView and unregistered in onDestroyView,
     * so it lives exactly as long as the view.
     */
    public BroadcastReceiver connectStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the one decoded action is handled; any other action is ignored.
            if (StringDecoder.decode("", "").equals(intent.getAction()))
                forwardConnectState(true);
        }
    };

    @Override
    public boolean hasPendingWork() {
        // True when the search view consumed the back press itself; otherwise the base fragment
        // decides.
        return searchView != null && searchView.handleBackPressed()
                ? true : super.hasPendingWork();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 102 is the VPN consent request from startVpnGuide; once the user grants it, the
        // tunnel service is started with the decoded action.
        if ((requestCode == 102) && (resultCode == Activity.RESULT_OK)) {
            getActivity().startService(new Intent(getActivity(), LchaService.class).setAction(StringDecoder.decode("", "")));
        } else {
            // Code 101 is the mode/node screen opened from handleClick; RESULT_FIRST_USER there
            // signals a change, so the node panel is redrawn.
            if ((requestCode == 101) && (resultCode == Activity.RESULT_FIRST_USER))
                refreshNodeInfo();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout params from the root are not applied against the
        // container.
        ViewGroup mainFragmentLayout = (ViewGroup) inflater.inflate(R.layout.main_fragment_layout, null);
        startButton = mainFragmentLayout.findViewById(R.id.main_fragment_start_button);
        startIcon = mainFragmentLayout.findViewById(R.id.main_fragment_start_text_group);
        vipTimeLeft = mainFragmentLayout.findViewById(R.id.main_fragment_vip_time_left);
        vipType = mainFragmentLayout.findViewById(R.id.main_fragment_vip_type);
        startText = mainFragmentLayout.findViewById(R.id.main_fragment_start_text);
        connectTime = mainFragmentLayout.findViewById(R.id.connect_time);
        favoritesList = mainFragmentLayout.findViewById(R.id.main_favorites_list);
        chargeText = mainFragmentLayout.findViewById(R.id.main_fragment_charge_text);
        editText = mainFragmentLayout.findViewById(R.id.main_fragment_edit_text);
        editIcon = mainFragmentLayout.findViewById(R.id.main_fragment_edit_icon);
        connectTimeGroup = mainFragmentLayout.findViewById(R.id.connect_time_group);
        activeGroup = mainFragmentLayout.findViewById(R.id.main_fragment_active);
        activeImage = mainFragmentLayout.findViewById(R.id.main_fragment_active_img);
        activeTitle = mainFragmentLayout.findViewById(R.id.main_fragment_active_title);
        activeHint = mainFragmentLayout.findViewById(R.id.main_fragment_active_hit);
        // Must be bound before onResume, which calls searchView.refresh() without a null check.
        searchView = mainFragmentLayout.findViewById(R.id.circle_fragment_search_group);
        searchView.setInMainFragment(true);
        ipText = mainFragmentLayout.findViewById(R.id.ip_text);
        lotteryReadDot = mainFragmentLayout.findViewById(R.id.main_fragment_lottery_read);
        firstChargeGroup = mainFragmentLayout.findViewById(R.id.main_fragment_first_charge_group);
        inviteHint = mainFragmentLayout.findViewById(R.id.main_fragment_invite_hit);
        getVipNowButton = mainFragmentLayout.findViewById(R.id.main_fragment_get_vip_now);
        getVipTime = mainFragmentLayout.findViewById(R.id.main_fragment_get_vip_time);
        // Needs favoritesList bound just above; it installs the adapter that onResume,
        // handleMessage and the edit button later read.
        initFavoritesList();
        // One shared listener for every tappable view; handleClick dispatches on the view id and
        // applies the double-click guard in one place.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                handleClick(view);
            }
        };
        mainFragmentLayout.findViewById(R.id.main_fragment_charge).setOnClickListener(onClickListener);
        mainFragmentLayout.findViewById(R.id.main_fragment_lottery).setOnClickListener(onClickListener);
        mainFragmentLayout.findViewById(R.id.main_fragment_first_charge_go_button).setOnClickListener(onClickListener);
        mainFragmentLayout.findViewById(R.id.main_fragment_charge_close).setOnClickListener(onClickListener);
        mainFragmentLayout.findViewById(R.id.main_fragment_edit_group).setOnClickListener(onClickListener);
        mainFragmentLayout.findViewById(R.id.main_fragment_node).setOnClickListener(onClickListener);
        startButton.setOnClickListener(onClickListener);
        getVipNowButton.setOnClickListener(onClickListener);
        mainFragmentLayout.findViewById(R.id.main_fragment_invite).setOnClickListener(onClickListener);
        nodeImage = mainFragmentLayout.findViewById(R.id.main_fragment_node_img);
        nodeTitle = mainFragmentLayout.findViewById(R.id.main_fragment_node_title);
        nodeHint = mainFragmentLayout.findViewById(R.id.main_fragment_node_hit);
        // Both refresh calls need the node and banner views, which is why they come after the last
        // findViewById calls.
        refreshActiveBanner();
        refreshNodeInfo();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectStateReceiver, new IntentFilter(StringDecoder.decode("", "")));
        // The false argument is not used by updateConnectState; the state is read from AppContext.
        updateConnectState(false);
        // On the run that shows the first-run guide the join notice is skipped, so the two
        // overlays never appear together.
        if (!showGuideIfNeeded()) {
            if (ApiClient.getInstance().isJoinNoticeEnabled() && ApiClient.getInstance().getJoinNotice() != null) {
                // The notice shows at most once a day; a negative timestamp means "never remind".
                long lastShowTime = PreferenceStore.getInstance().getLong(ApiClient.getInstance().getJoinNotice().title, 0);
                // A positive value is the last time the dialog was shown; the stored and current
                // times are formatted with the same decoded pattern and time zone, and equal
                // strings mean it was already shown in that period.
                if (lastShowTime > 0) {
                    SimpleDateFormat outDateTimeFormat = new SimpleDateFormat(StringDecoder.decode("", ""));
                    outDateTimeFormat.setTimeZone(TimeZone.getTimeZone(StringDecoder.decode("", "")));
                    String lastShowTimeStr = outDateTimeFormat.format(lastShowTime);
                    String nowStr = outDateTimeFormat.format(Clock.now());
                    if (nowStr.equals(lastShowTimeStr)) {
                        return mainFragmentLayout;
                    }
                } else if (lastShowTime < 0)
                    return mainFragmentLayout;
                // Stamped before the dialog appears, so a dialog closed by other means still
                // counts as shown.
                PreferenceStore.getInstance().putLong(ApiClient.getInstance().getJoinNotice().title, Clock.now());
                String title = ApiClient.getInstance().getJoinNotice().title;
                final ConfirmDialog dialog = ConfirmDialog.create(AppContext.getCurrentActivity());
                dialog.titleView.setText(title);
                dialog.setCancelText(AppContext.getContext().getString(R.string.never_remind));
                dialog.setPositiveText(AppContext.getContext().getString(R.string.join_now));
                dialog.setMessage(Html.fromHtml(ApiClient.getInstance().getJoinNotice().content));
                dialog.setOnCancelButtonClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        driveInviteCancel(dialog, view);
                    }
                });
                dialog.setOnPositiveButtonClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        openInviteLink(dialog, view);
                    }
                });
                dialog.show();
            }
        }
        return mainFragmentLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, and the timer is cancelled so it never
        // writes to a detached view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectStateReceiver);
        AppContext.getHandler().removeCallbacks(connectTimer);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (vipStatusReceiver != null) {
            // Unregistering may throw if the receiver was never registered, because
            // registerVipReceiver catches its own failures; the error is logged and the field is
            // still cleared.
            try {
                getActivity().unregisterReceiver(vipStatusReceiver);
            } catch (Throwable throwable) {
                Logger.log(throwable);
            } finally {
                vipStatusReceiver = null;
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // VIP text, node panel and connect state are all redrawn because they may have changed
        // while another screen was in front.
        refreshVipInfo();
        refreshNodeInfo();
        updateConnectState(false);
        registerVipReceiver();
        searchView.refresh();
        // AppContext.favoritesChanged is set elsewhere; clearing it after one redraw avoids
        // redundant refreshes on later resumes.
        if (AppContext.favoritesChanged) {
            favoritesList.getAdapter().notifyDataSetChanged();
            AppContext.favoritesChanged = false;
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 1006:
                // The message can arrive while no view exists, hence the null checks; the flag is
                // cleared either way.
                if (favoritesList != null && favoritesList.getAdapter() != null) {
                    favoritesList.getAdapter().notifyDataSetChanged();
                }
                AppContext.favoritesChanged = false;
                return true;
            case 1001:
                refreshNodeInfo();
                return true;
            default:
                return super.handleMessage(message);
        }
    }

    public final void registerVipReceiver() {
        // Guarded so repeated onResume calls never register a second receiver while one is live.
        if (vipStatusReceiver == null) {
            vipStatusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (StringDecoder.decode("", "").equals(action)) {
                        refreshVipInfo();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(StringDecoder.decode("", ""));
            try {
                // Registered with the activity, not the local broadcast manager, so it can receive
                // system-wide broadcasts with this action.
                getActivity().registerReceiver(vipStatusReceiver, filter);
            } catch (Throwable throwable) {
                Logger.log(throwable);
            }
        }
    }

    public void refreshActiveBanner() {
        if (firstChargeGroup == null) {
            return;
        }
        // This boolean preference is stored as true by the close button in handleClick, which then
        // reruns this method; once true, the server flag is no longer consulted.
        if (PreferenceStore.getInstance().getBoolean(StringDecoder.decode("", ""), false)) {
            firstChargeGroup.setVisibility(View.GONE);
        } else {
            if (ApiClient.getInstance().shouldShowFirstCharge())
                firstChargeGroup.setVisibility(View.VISIBLE);
            else
                firstChargeGroup.setVisibility(View.GONE);
        }
        // With no banner the group is hidden and nothing else is touched; visibility is set only
        // when it differs.
        if (ApiClient.getInstance().getActivityBanner() == null) {
            if (activeGroup.getVisibility() != View.GONE)
                activeGroup.setVisibility(View.GONE);
            return;
        } else {
            if (activeGroup.getVisibility() != View.VISIBLE)
                activeGroup.setVisibility(View.VISIBLE);
        }
        activeTitle.setText(ApiClient.getInstance().getActivityBanner().title);
        activeHint.setText(ApiClient.getInstance().getActivityBanner().hint);
        ImageLoader.with(activeImage).load(AppContext.toFullUrl(ApiClient.getInstance().getActivityBanner().imageUrl)).placeholder(R.drawable.circle_default).into(activeImage);
        // The listener is replaced on every refresh; openActiveLink reads the banner again when
        // tapped rather than keeping this one.
        activeGroup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openActiveLink(view);
            }
        });
    }

    public final void openActiveLink(View view) {
        ApkUtils.routeLinkWithoutTitleBar(getActivity(), AppContext.toFullUrl(ApiClient.getInstance().getActivityBanner().link));
    }

    public void refreshNodeInfo() {
        // A blank flag URL means no specific region, so the local "auto" drawable is used without
        // loading anything.
        if (ApkUtils.isBlank(NodeManager.getInstance().getCurrentRegionFlag())) {
            nodeImage.setImageResource(R.drawable.region_auto);
        } else {
            ImageLoader.with(nodeImage).load(NodeManager.getInstance().getCurrentRegionFlag()).placeholder(R.drawable.region_auto).into(nodeImage);
        }
        nodeTitle.setText(NodeManager.getInstance().getCurrentRegionTitle());
        int model = NodeManager.getInstance().getMode();
        int mode = R.string.change_model_activity_speed_model;
        // Mode codes 1, 2 and 3 map to speed, safe and app labels; any other value keeps the speed
        // label set just above.
        switch (model) {
            case 1:
                mode = R.string.change_model_activity_speed_model;
                break;
            case 3:
                mode = R.string.change_model_activity_app_model;
                break;
            case 2:
                mode = R.string.change_model_activity_safe_model;
                break;
        }
        // Region id 0 is treated as automatic selection.
        int auto = NodeManager.getInstance().getRegionId() == 0 ? R.string.region_select_auto : R.string.region_select_not_auto;
        String modelDesc = String.format(AppContext.getString(R.string.main_fragment_mode), AppContext.getString(mode), AppContext.getString(auto));
        nodeHint.setText(modelDesc);
    }

    public void refreshVipInfo() {
        // The invite hint offers a bind reward while binding still yields VIP, otherwise the
        // earning text.
        if (ApiClient.getInstance().canBindForVip()) {
            inviteHint.setText(R.string.bind_send_vip);
        } else {
            inviteHint.setText(R.string.make_money);
        }
        if (ApiClient.getInstance().getClaimableVipDays() > 0) {
            getVipNowButton.setVisibility(View.VISIBLE);
            getVipTime.setText(String.format(AppContext.getString(R.string.get_vip_now), ApiClient.getInstance().getClaimableVipDays()));
        } else {
            getVipNowButton.setVisibility(View.GONE);
        }
        if (ApiClient.getInstance().getDrawCount() > 0) {
            lotteryReadDot.setVisibility(View.VISIBLE);
        } else {
            lotteryReadDot.setVisibility(View.INVISIBLE);
        }
        // Asked to recompute before getVipTimeLeft() is read just below.
        ApiClient.getInstance().refreshVipTime();
        long vipTimeLeftMs = ApiClient.getInstance().getVipTimeLeft();
        long timeLeft;
        String dayText;
        String hourText;
        String minText;
        String vipTimeLeftText;
        // Splits the remaining milliseconds into days, hours and minutes, dropping seconds; e.g.
        // 90,061,000 ms gives 1 day leaving 3,661,000, then 1 hour leaving 61,000, then 1 minute,
        // and 1,000 ms is discarded.
        if (vipTimeLeftMs >= 0) {
            timeLeft = vipTimeLeftMs;
            dayText = "";
            hourText = StringDecoder.decode("", "");
            minText = StringDecoder.decode("", "");
            long dayMs = 24 * 3600 * 1000;
            // Each unit is split off only when the remainder is strictly greater than it, and
            // otherwise that unit keeps its default text.
            if (timeLeft > dayMs) {
                int days = (int) (timeLeft / dayMs);
                timeLeft = (timeLeft - days * dayMs);
                dayText = days + AppContext.getString(R.string.time_day);
            }

            long hourMs = 3600 * 1000;
            if (timeLeft > hourMs) {
                int hours = (int) (timeLeft / hourMs);
                timeLeft = (timeLeft - hours * hourMs);
                hourText = String.valueOf(hours);
            }

            long minMs = 60 * 1000;
            if (timeLeft > minMs) {
                int mins = (int) (timeLeft / minMs);
                timeLeft = (timeLeft - mins * minMs);
                minText = String.valueOf(mins);
            }
            // The two branches differ only in the separator between hours and minutes: a decoded
            // string or the localized hour string.
            if (!ApkUtils.isPrimaryLanguage())
                vipTimeLeftText = AppContext.getString(R.string.main_fragment_vip_time) + dayText + hourText + StringDecoder.decode("", "") + minText + AppContext.getString(R.string.mini);
            else {
                vipTimeLeftText = AppContext.getString(R.string.main_fragment_vip_time) + dayText + hourText + AppContext.getString(R.string.hour) + minText + AppContext.getString(R.string.mini);
            }

            // Number spans are applied to the assembled text before it is set.
            SpannableString vipText = ApkUtils.applyNumberSpans(vipTimeLeftText);
            vipTimeLeft.setText(vipText);


            if (!vipType.isShown()) {
                vipType.setVisibility(View.VISIBLE);
            }
            vipType.setTextColor(AppContext.getColor(R.color.main_color));
            vipType.setText(R.string.main_is_vip);
            vipTimeLeft.setTextColor(Color.BLACK);
            vipTimeLeft.setTextSize(12);
            vipTimeLeft.setPadding(ApkUtils.dpToPixelsApp(6), 0, 0, 0);
        }
        chargeText.setText(R.string.main_fragment_vip_tips_button);
        // Read again after the block above, so at exactly zero both blocks run and this one
        // overrides the text for free VIP users.
        if (ApiClient.getInstance().getVipTimeLeft() <= 0) {
            // Free VIP users see a grey notice with the VIP badge hidden and an upgrade button;
            // others get the "get" button text.
            if (ApiClient.getInstance().isFreeVip()) {
                vipTimeLeft.setText(R.string.free_vip_time_left);
                vipTimeLeft.setTextColor(AppContext.getColor(R.color.grey_color));
                vipTimeLeft.setTextSize(14);
                vipTimeLeft.setPadding(ApkUtils.dpToPixelsApp(6), 0, 0, 0);
                vipType.setVisibility(View.GONE);
                chargeText.setText(R.string.app_upgrade);
            } else {
                chargeText.setText(R.string.app_get);

            }
        }
    }

    /**
     * Empty on purpose as used: it lets the guide overlay consume taps so they do not reach the
     * screen beneath it.
     */
    public static void ignoreClick(View v) {

    }

    public final boolean showGuideIfNeeded() {
        // Defaults to true and is flipped to false right away, so the guide is shown at most once
        // even if the user leaves it halfway.
        boolean needShow = PreferenceStore.getInstance().getBoolean(StringDecoder.decode("", ""), true);
        if (needShow) {
            PreferenceStore.getInstance().putBoolean(StringDecoder.decode("", ""), false);
            final View guideRootView = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.circle_guide_layout, null);
            // The overlay is added to the activity's content view, so it covers the whole screen,
            // not just this fragment.
            ViewGroup activityLayout = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
            activityLayout.addView(guideRootView);
            guideRootView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ignoreClick(v);
                }
            });
            // Step one leads to the VPN consent step and step two to the third panel; the overlay
            // is removed only by the final button.
            guideRootView.findViewById(R.id.guide_1_start_group).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    startVpnGuide(guideRootView, view);
                }
            });
            guideRootView.findViewById(R.id.circle_guide_group).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showGuideStepThree(guideRootView, activityLayout, view);
                }
            });
        }
        return needShow;
    }

    public final void startVpnGuide(View guide, View view) {
        // The panel switches to step two before consent is asked, so it stays visible behind the
        // system dialog.
        guide.findViewById(R.id.guide_1_group).setVisibility(View.GONE);
        guide.findViewById(R.id.guide_2_group).setVisibility(View.VISIBLE);
        // VpnService.prepare returns an intent only when the user still has to consent; the answer
        // comes back in onActivityResult under code 102, otherwise consent already exists and the
        // service starts at once.
        Intent intent = VpnService.prepare(getActivity());
        if (intent != null) {
            startActivityForResult(intent, 102);
        } else {
            getActivity().startService(new Intent(getActivity(), LchaService.class).setAction(StringDecoder.decode("", "")));
        }
    }

    public static void dismissGuide(MainActivity activity, ViewGroup activityLayout, View guide, View view) {
        // If the tunnel is not up yet the main tab is shown, where the connect button is, before
        // the overlay is removed.
        if (!AppContext.isConnected()) {
            activity.showMainTab();
        }
        activityLayout.removeView(guide);
    }

    public final void showGuideStepThree(View guide, ViewGroup activityLayout, View view) {

        try {
            // If the host is not a MainActivity the cast throws and the empty catch leaves the
            // guide on step two.
            final MainActivity activity = ((MainActivity) getActivity());
            activity.showCircleTab();
            guide.findViewById(R.id.guide_2_group).setVisibility(View.GONE);
            guide.findViewById(R.id.guide_3_group).setVisibility(View.VISIBLE);
            guide.findViewById(R.id.circle_guide_go).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dismissGuide(activity, activityLayout, guide, view);
                }
            });
        } catch (Throwable throwable) {
        }
    }

    public final void initFavoritesList() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        // Horizontal row; the adapter receives the list returned by FavoriteStore at creation
        // time.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        favoritesList.setLayoutManager(linearLayoutManager);
        favoritesList.setAdapter(new FavoriteRecyleAdapter(getActivity(), FavoriteStore.getInstance().getFavorites()));
    }

    public final void handleClick(View view) {
        // Rapid repeat taps are dropped before any dispatch, for every button on the screen.
        if (ApkUtils.isDoubleClick()) {
            return;
        }
        Intent intent;
        switch (view.getId()) {
            case R.id.main_fragment_start_button:
                // Connect and disconnect both go through AppContext; the screen updates when the
                // connect-state broadcast arrives.
                AppContext.toggleConnect(getActivity());
                break;
            case R.id.main_fragment_lottery:
                intent = new Intent(getActivity(), DrarobexLotteryActivity.class);
                startActivity(intent);
                break;
            case R.id.main_fragment_first_charge_go_button:
                intent = new Intent(getActivity(), DrarobexChargeActivity.class);
                startActivity(intent);
                break;

            // Same screen as the first-charge button, but opened with a slide-in animation.
            case R.id.main_fragment_charge:
                intent = new Intent(getActivity(), DrarobexChargeActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.loop_push_left_in, R.anim.loop_push_left_out);
                break;
            case R.id.main_fragment_charge_close:
                PreferenceStore.getInstance().putBoolean(StringDecoder.decode("", ""), true);
                refreshActiveBanner();
                break;
            case R.id.main_fragment_edit_group:
                FavoriteRecyleAdapter adapter = (FavoriteRecyleAdapter) favoritesList.getAdapter();
                // The label and icon show the action the next tap will do: save while editing,
                // edit otherwise.
                boolean isEdit = adapter.isEditMode();
                if (!isEdit) {
                    editText.setText(R.string.app_save);
                    editIcon.setImageResource(R.drawable.edit_save_icon);
                } else {
                    editText.setText(R.string.main_fragment_edit);
                    editIcon.setImageResource(R.drawable.main_fragment_edit_icon);
                }
                adapter.setEditMode(!isEdit);
                // A full rebind lets every item redraw for the new mode.
                adapter.notifyDataSetChanged();
                break;
            case R.id.main_fragment_node:
                intent = new Intent(getActivity(), DrarobexChangeModelActivity.class);
                // Started for result so onActivityResult can redraw the node panel under code 101.
                startActivityForResult(intent, 101);
                break;
            case R.id.main_fragment_get_vip_now:
                ApiClient.getInstance().claimVip();
                break;
            case R.id.main_fragment_invite:
                intent = new Intent(getActivity(), DrarobexInviteFriendActivity.class);
                startActivity(intent);
                break;

        }
    }

    public final void openInviteLink(ConfirmDialog dialog, View view) {
        // The dialog is dismissed after routing, which opens the link without a title bar.
        ApkUtils.routeLinkWithoutTitleBar(getActivity(), AppContext.toFullUrl(ApiClient.getInstance().getJoinNotice().link));
        dialog.dismiss();

    }

    public static void driveInviteCancel(ConfirmDialog dialog, View view) {
        // A negative value stored under the notice title makes onCreateView skip this notice on
        // every later launch.
        PreferenceStore.getInstance().putLong(ApiClient.getInstance().getJoinNotice().title, -1);
        dialog.dismiss();
    }

    private void forwardConnectState(boolean connect) {
        updateConnectState(connect);
    }


    /**
     * The connect argument is not read; the state always comes from AppContext.isConnected(). The
     * timer group is hidden with INVISIBLE so the layout does not shift.
     */
    public final void updateConnectState(boolean connect) {
        updateConnectTimer();
        if (AppContext.isConnected()) {
            startText.setText(R.string.main_fragment_network_connect);
            startButton.setBackgroundResource(R.drawable.main_fragment_connect_bitmap);
            startIcon.setImageResource(R.drawable.main_fragment_connect_img);
            if (!connectTimeGroup.isShown()) {
                connectTimeGroup.setVisibility(View.VISIBLE);
            }
        } else {
            startText.setText(R.string.main_fragment_network_not_connect);
            startButton.setBackgroundResource(R.drawable.main_fragment_not_connect_bitmap);
            startIcon.setImageResource(R.drawable.main_fragment_network_check_background);
            if (connectTimeGroup.isShown()) {
                connectTimeGroup.setVisibility(View.INVISIBLE);
            }
        }
    }

    public final void updateConnectTimer() {
        if (AppContext.isConnected()) {
            if (AppContext.hasConnectStart) {
                // Only the fragment whose activity is in front drives the timer; removing before
                // posting keeps a single tick chain on the shared handler.
                if (AppContext.getCurrentActivity() == getActivity()) {
                    AppContext.getHandler().removeCallbacks(connectTimer);
                    AppContext.getHandler().post(connectTimer);
                }
            }
        }
    }

    private TextView getConnectTime() {
        return connectTime;
    }


}

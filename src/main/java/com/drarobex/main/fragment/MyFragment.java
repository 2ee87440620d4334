/*
 * Builds the account screen. It shows the user's name, id and login state, a VIP countdown and a
 * grid of service tiles, and sends taps on the bound controls and tiles through one click handler
 * to other activities, web links, a logout dialog or an update check. onCreateView inflates the
 * layout, creates the shared listener, binds views and fills in user info. onResume refreshes user
 * info only when the shown id or name differs from ApiClient, always redraws the VIP state, and
 * registers a broadcast receiver that onPause unregisters. The update check posts a request whose
 * response goes to handleUpdateCheck and then to VersionCheckCallback; most of the state shown
 * comes from the ApiClient singleton.
 */
package com.drarobex.main.fragment;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.feilun.main.R;
import com.drarobex.main.activity.DrarobexAboutActivity;
import com.drarobex.main.activity.DrarobexChangePasswordActivity;
import com.drarobex.main.activity.DrarobexChargeActivity;
import com.drarobex.main.activity.DrarobexCommonProblemActivity;
import com.drarobex.main.activity.DrarobexForgetPasswordActivity;
import com.drarobex.main.activity.DrarobexIconMaskActivity;
import com.drarobex.main.activity.DrarobexInviteFriendActivity;
import com.drarobex.main.activity.DrarobexLoginActivity;
import com.drarobex.main.activity.DrarobexLossPreventionActivity;
import com.drarobex.main.activity.DrarobexPromotionManagerActivity;
import com.drarobex.main.activity.NodePreferenceSettingActivity;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.ApkUtils;
import unnamed.AppContext;
import unnamed.ConfirmDialog;
import unnamed.GridItem;
import unnamed.HttpClient;
import unnamed.HttpRequest;
import unnamed.Logger;
import unnamed.RequestParams;
import unnamed.StringDecoder;
import unnamed.ApiClient;

public class MyFragment extends BaseFragment {

    /**
     * Shared listener that forwards every tap to onItemClick. initClickListener creates it lazily,
     * and it is attached to the header buttons and to every grid tile, so it must exist before
     * bindViews and addGridItems run.
     */
    public View.OnClickListener clickListener = null;

    public ViewGroup rootView;
    public TextView personName;
    public TextView personId;
    public TextView loginStatus;
    public View vipGroup;
    public View loginButton;
    public TextView vipDes;
    public View freeVipGroup;
    public TextView vipState;
    public TextView vipActivate;

    public ViewGroup moreServiceGroup;
    /**
     * Non-null while a receiver is held; onPause clears it so that the next onResume registers a
     * fresh receiver instead of skipping registration.
     */
    public BroadcastReceiver vipStateReceiver;

    /**
     * Set at the end of bindViews; until then refreshUserInfo returns early because the view
     * fields are still null.
     */
    public boolean viewsBound = false;

    /**
     * Dispatches on the clicked view's id. Grid tiles get their ids from GridItem.viewId in
     * addGridItems, so a tile does something only if its id has a case here; any other id matches
     * no case and nothing happens.
     */
    public final void onItemClick(View view) {

        // Drops a tap that ApkUtils treats as a repeat of a recent one, so a quick double tap does
        // not open two screens or send two requests.
        if (ApkUtils.isDoubleClick()) {
            return;
        }

        Intent openIntent;
        switch (view.getId()) {
            case R.id.my_fragment_test_speed: {
                //跳转到网络测速网页
                ApkUtils.routeLinkWithoutTitleBar(getActivity(), StringDecoder.decode("", ""));
                break;
            }

            case R.id.my_fragment_common_problem: {
                //跳转到常见问题界面
                startActivity(new Intent(getActivity(), DrarobexCommonProblemActivity.class));
                break;
            }
            case R.id.make_money:
                startActivity(new Intent(getActivity(), DrarobexInviteFriendActivity.class));
                break;
            case R.id.my_fragment_loss_prevention:
                startActivity(new Intent(getActivity(), DrarobexLossPreventionActivity.class));
                //跳转到防丢失说明界面
                break;

            case R.id.my_fragment_line_setting: {
                //跳转到路线设置界面
                startActivity(new Intent(getActivity(), NodePreferenceSettingActivity.class));
                break;
            }

            case R.id.my_fragment_about: {
                //跳转到关于我们
                startActivity(new Intent(getActivity(), DrarobexAboutActivity.class));
                break;
            }

            case R.id.my_fragment_online_server: {
                //跳转到在线客服
                AppContext.openCustomerService(getActivity());
                break;
            }

            case R.id.my_fragment_change_password: {
                //修改密码
                if (ApiClient.getInstance().isLoggedIn()) {
                    startActivity(new Intent(getActivity(), DrarobexChangePasswordActivity.class));
                } else {
                    Toast.makeText(getActivity(), getString(R.string.register_accoun), Toast.LENGTH_SHORT).show();
                }
                break;
            }

            case R.id.my_fragment_change_icon: {
                //更换图标
                startActivity(new Intent(getActivity(), DrarobexIconMaskActivity.class));
                break;
            }

            case R.id.my_fragment_account_security: {
                if (ApiClient.getInstance().isLoggedIn()) {
                    Intent intent = new Intent(getActivity(), DrarobexForgetPasswordActivity.class);
                    // The extra makes the forget-password screen run in account-security mode;
                    // like password change, this branch needs a logged-in user.
                    intent.putExtra(DrarobexForgetPasswordActivity.EXTRA_ACCOUNT_SECURITY, true);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.register_accoun), Toast.LENGTH_SHORT).show();
                }
                break;
            }

            case R.id.my_fragment_login_button: {
                //点击登录
                if (ApiClient.getInstance().isLoggedIn()) {

                    final ConfirmDialog logoutDialog = ConfirmDialog.create(getActivity());
                    logoutDialog.setTitle(R.string.my_fragment_logout_alert_title);
                    logoutDialog.setPositiveText(getString(R.string.my_fragment_logout_alert_logout));
                    logoutDialog.setMessage(R.string.my_fragment_logout_alert_content);
                    logoutDialog.setOnPositiveButtonClickListener(view1 -> {
                        logoutDialog.dismiss();
                        ApiClient.getInstance().logout();
                    });
                    logoutDialog.show();
                } else {
                    startActivity(new Intent(getActivity(), DrarobexLoginActivity.class));
                }
                break;
            }

            case R.id.my_fragment_invitation_code_copy: {
                //复制id
                ClipboardManager clipboardManager = getActivity().getSystemService(ClipboardManager.class);
                ClipData id = ClipData.newPlainText(StringDecoder.decode("", ""), personId.getText());
                clipboardManager.setPrimaryClip(id);
                Toast.makeText(getActivity(), getString(R.string.my_fragment_copy_id), Toast.LENGTH_SHORT).show();
                break;
            }

            case R.id.promotion_manager: {
                //跳转 用户推广的代理页面
                startActivity(new Intent(getActivity(), DrarobexPromotionManagerActivity.class));
                break;
            }

            case R.id.my_fragment_check_update: {
                //检查更新
                HttpRequest request = new HttpRequest();
                request.setCallback(this::handleUpdateCheck)
                        .post(RequestParams.getUpdateUrl(),
                                RequestParams
                                        .build(new HashMap<String, String>()));
                break;
            }

            case R.id.tg_icon: {
                ApkUtils.openLink(getActivity(), DrarobexLossPreventionActivity.telegramUrl, null);

                break;
            }

            case R.id.my_fragment_check_ip: {
                //检查IP
                ApkUtils.routeLinkWithoutTitleBar(getActivity(), StringDecoder.decode("", ""));
                break;
            }

            case R.id.voucher: {
                //使用代金券
                ApkUtils.routeLinkWithoutTitleBar(getActivity(), RequestParams.getBaseUrl() + StringDecoder.decode("", ""));
                break;
            }

            case R.id.agent_manager: {
                //代理管理中心
                String url = RequestParams.getBaseUrl() + StringDecoder.decode("", "");
                ApkUtils.routeLinkWithoutTitleBar(getActivity(), url);
                break;
            }

            case R.id.my_fragment_vip_activate_group: {
                //VIP激活
                openIntent = new Intent(getActivity(), DrarobexChargeActivity.class);
                startActivity(openIntent);
                break;
            }

            case R.id.logout_icon: {
                //注销
                if (ApiClient.getInstance().isLoggedIn()) {
                    showLogoutDialog();
                }
                break;
            }
        }
    }

    /**
     * 退出当前账户dialog
     */
    private void showLogoutDialog() {
        // Same confirm-then-logout flow as the login-button branch of onItemClick: dismiss first,
        // then ApiClient logout.
        final ConfirmDialog confirmDialog = ConfirmDialog.create(getActivity());
        confirmDialog.setTitle(R.string.my_fragment_logout_alert_title);
        confirmDialog.setPositiveText(getString(R.string.my_fragment_logout_alert_logout));
        confirmDialog.setMessage(R.string.my_fragment_logout_alert_content);
        confirmDialog.setOnPositiveButtonClickListener(view -> {
            confirmDialog.dismiss();
            ApiClient.getInstance().logout();
        });
        confirmDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent; the view returned from onCreateView is attached by the fragment
        // framework afterwards.
        rootView = (ViewGroup) inflater.inflate(R.layout.my_fragment_layout, null);

        // Must run before bindViews, which passes clickListener to setOnClickListener; in the
        // other order the header controls would get a null listener.
        initClickListener();

        bindViews(rootView);

        // Runs after bindViews has set viewsBound, so it really fills the header and builds the
        // service grid instead of returning early.
        refreshUserInfo();

        return rootView;
    }

    /**
     * Caches the header views in fields and attaches the shared listener to the copy, VIP-activate
     * and login controls.
     */
    private void bindViews(ViewGroup rootView) {

        //用户名
        personName = rootView.findViewById(R.id.my_fragment_person_name);
        //登录状态
        loginStatus = rootView.findViewById(R.id.my_fragment_login_status);
        vipGroup = rootView.findViewById(R.id.my_fragment_vip_group);
        freeVipGroup = rootView.findViewById(R.id.my_fragment_free_vip_group);
        loginButton = rootView.findViewById(R.id.my_fragment_login_button);
        //用户id
        personId = rootView.findViewById(R.id.my_fragment_person_id);
        //vip状态
        vipState = rootView.findViewById(R.id.my_fragment_vip_state);
        vipActivate = rootView.findViewById(R.id.my_fragment_vip_activate);
        //vip到期时间
        vipDes = rootView.findViewById(R.id.my_fragment_vip_des);

        moreServiceGroup = rootView.findViewById(R.id.my_fragment_more_service_group);

        //邀请码复制
        rootView.findViewById(R.id.my_fragment_invitation_code_copy).setOnClickListener(clickListener);
        //申请vip
        rootView.findViewById(R.id.my_fragment_vip_activate_group).setOnClickListener(clickListener);
        loginButton.setOnClickListener(clickListener);

        // Set last, so refreshUserInfo proceeds only once every field above has been assigned.
        viewsBound = true;
    }

    private void initClickListener() {
        if (clickListener == null) {
            clickListener = view -> onItemClick(view);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregisterReceiver throws if the receiver is not registered, and failed registrations
        // are only logged, so errors are logged here and the field is cleared in finally either
        // way.
        if (vipStateReceiver != null) {
            try {
                getActivity().unregisterReceiver(vipStateReceiver);
            } catch (Throwable e) {
                Logger.log(e);
            } finally {
                vipStateReceiver = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Compares the displayed id and name with ApiClient's current values and rebuilds user
        // info only on a mismatch, for example after a login finished on another screen.
        if (!String.valueOf(
                ApiClient.getInstance().getUserId()).equals(personId.getText())
                ||
                !personName.getText().equals(ApiClient.getInstance().getUserName())) {

            refreshUserInfo();
        }

        //不用担心多次调用导致 时间重复累加 因为只是做了显示处理
        refreshVipState();

        // Paired with the unregister in onPause; the null check inside keeps repeated resumes from
        // registering twice.
        registerRefreshReceiver();
    }

    /**
     * 注册刷新VIP状态的广播
     */
    private void registerRefreshReceiver() {
        if (vipStateReceiver == null) {
            vipStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // The filter and this check use the same decoded action string; any other
                    // action is ignored.
                    if (StringDecoder.decode("", "").equals(action)) {
                        refreshVipState();
                    }
                }
            };
            // Registration goes through the host activity, which is also the one onPause
            // unregisters from.
            IntentFilter filter = new IntentFilter();
            filter.addAction(StringDecoder.decode("", ""));
            try {
                getActivity().registerReceiver(vipStateReceiver, filter);
            } catch (Throwable e) {
                Logger.log(e);
            }
        }
    }

    /**
     * Redraws the VIP area in two parts: first the visibility of the VIP and free-VIP groups and
     * the button label, then a countdown text whose digits are enlarged, bold and black. It only
     * sets display state from ApiClient values, so repeated calls build up nothing; it ends by
     * clearing the global loading flag.
     */
    public void refreshVipState() {

        if (ApiClient.getInstance().isVipActive()) {
            //VIP未到期
            if (vipGroup.getVisibility() != View.VISIBLE) {
                vipGroup.setVisibility(View.VISIBLE);
            }
            if (freeVipGroup.getVisibility() == View.VISIBLE) {
                freeVipGroup.setVisibility(View.GONE);
            }
            vipActivate.setText(R.string.my_fragment_renewal);
        } else {
            // An inactive account that still has time left keeps both groups and the label as they
            // were.
            if (ApiClient.getInstance().getVipTimeLeft() <= 0L) {
                //VIP 已到期
                if (vipGroup.getVisibility() == View.VISIBLE) {
                    vipGroup.setVisibility(View.GONE);
                }
                if (freeVipGroup.getVisibility() != View.VISIBLE) {
                    freeVipGroup.setVisibility(View.VISIBLE);
                }
                vipActivate.setText(R.string.my_fragment_open);
            }
        }
        // Read again here because the active branch above never fetched it. The value is in
        // milliseconds, as the divisors below show.
        long vipTimeLeft = ApiClient.getInstance().getVipTimeLeft();
        // A negative value skips the countdown text entirely and leaves vipDes as it was.
        if (vipTimeLeft >= 0L) {
            String day = "";
            String hour = StringDecoder.decode("", "");
            String minute = StringDecoder.decode("", "");
            // Days are split off only above 3,600,000,000 ms (1000 hours); shorter times show as
            // hours and minutes. Example: 3,700,000,000 ms gives 42 days with a remainder of
            // 71,200,000 ms, which the next steps turn into 19 hours and 46 minutes.
            if (vipTimeLeft > 3600000000L) {
                day = vipTimeLeft / (3600000 * 24L) + AppContext.getString(R.string.time_day);
                vipTimeLeft = vipTimeLeft % (3600000 * 24L);
            }

            // The comparisons are strict, so exactly 3,600,000 ms is not split into hours and ends
            // up as 60 minutes. As another example, 11,100,000 ms gives hour 3 and minute 5.
            if (vipTimeLeft > 3600000L) {
                //超过一小时
                hour = String.valueOf(vipTimeLeft / 3600000L);
                vipTimeLeft = vipTimeLeft % 3600000L;
            }

            // Leftover seconds are dropped; below one minute the minute part keeps its decoded
            // default.
            if (vipTimeLeft > 60000L) {
                minute = String.valueOf(vipTimeLeft / 60000L);
            }

            String timeDes;
            // The two branches differ only in what goes between hour and minute: a decoded string
            // here, the hour resource in the other branch.
            if (ApkUtils.isPrimaryLanguage()) {
                //英文
                timeDes = AppContext.getString(R.string.main_fragment_vip_time) + day + hour + StringDecoder.decode("", "") + minute + AppContext.getString(R.string.mini);
            } else {
                timeDes = AppContext.getString(R.string.main_fragment_vip_time) +
                        day +
                        hour
                        + AppContext.getString(R.string.hour) +
                        minute
                        + AppContext.getString(R.string.mini);
            }

            // The loop finds runs that start at a digit and continue through digits and ':', and
            // gives each run an 18dp size, bold style and black colour.
            SpannableString spannableString = new SpannableString(timeDes);
            boolean isNumberStart = false;
            int spanStartIndex = 0;
            for (int i = 0; i < timeDes.length(); i++) {
                char temp = timeDes.charAt(i);
                if (temp >= '0' && temp <= '9' && !isNumberStart) {
                    isNumberStart = true;
                    spanStartIndex = i;
                }
                int end = i;
                // A run ends at the first character that is neither a digit nor ':', or at the
                // last character. The span end is exclusive, so the run stops just before the
                // character at i.
                if (i == timeDes.length() - 1 || (!(temp >= '0' && temp <= '9') && temp != ':')) {
                    if (isNumberStart) {
                        //英文状态下 最后的mini末尾没有冒号 特殊处理
                        if (ApkUtils.isPrimaryLanguage() && i == timeDes.length() - 1) {
                            // When the scan reaches the last character, the end moves to the
                            // string length so that this character falls inside the span.
                            end = timeDes.length();
                        }
                        isNumberStart = false;
                        spannableString.setSpan(new AbsoluteSizeSpan(ApkUtils.dpToPixelsApp(18)), spanStartIndex, end
                                , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(AppContext.getColor(R.color.black_color)), spanStartIndex, end
                                , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), spanStartIndex, end
                                , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            // Padding is reset because the free-VIP branch below may have added top padding on an
            // earlier call.
            vipDes.setText(spannableString);
            vipDes.setPadding(0, 0, 0, 0);
        }

        // For a free VIP with a zero value, fixed text with 6dp top padding replaces the countdown
        // set above.
        if (ApiClient.getInstance().isFreeVip() && vipTimeLeft == 0L) {
            vipDes.setText(R.string.free_vip_time);
            vipDes.setPadding(0, ApkUtils.dpToPixelsApp(6), 0, 0);
        }

        // Clears the global AppContext.loadingFlag on every call, including calls where no
        // countdown was drawn.
        resetLoadingFlag();
    }

    /**
     * Fills the header from ApiClient. A logged-in non-visitor gets the account name and logout
     * styling; visitors and a client that is not ready get the visitor label and login styling.
     * Then the id label and the service grid are rebuilt.
     */
    public void refreshUserInfo() {

        if (!viewsBound) {
            return;
        }

        if (ApiClient.getInstance().isReady()) {
            if (!ApiClient.getInstance().isVisitor()) {
                // A ready, non-visitor client that is not logged in leaves the header text and
                // button unchanged.
                if (ApiClient.getInstance().isLoggedIn()) {
                    //用户名
                    personName.setText(ApiClient.getInstance().getUserName());
                    loginStatus.setText(R.string.my_fragment_logout);
                    loginButton.setBackgroundResource(R.drawable.my_fragment_not_login_drawable);
                }
            } else {
                personName.setText(R.string.my_fragment_visitor);
                loginStatus.setText(R.string.my_fragment_login);
                loginButton.setBackgroundResource(R.drawable.my_fragment_login_drawable);
            }
        } else {
            personName.setText(R.string.my_fragment_visitor);
            loginStatus.setText(R.string.my_fragment_login);
            loginButton.setBackgroundResource(R.drawable.my_fragment_login_drawable);
        }

        // -1 marks a missing user id; the label then shows a decoded placeholder instead of a
        // number.
        if (ApiClient.getInstance().getUserId() != -1) {
            personId.setText(String.valueOf(ApiClient.getInstance().getUserId()));
        } else {
            personId.setText(StringDecoder.decode("", ""));
        }

        populateMoreServices();
    }

    /**
     * Rebuilds the tile grid from a fixed list of twelve entries, each pairing a view id handled
     * in onItemClick with an icon and a label.
     */
    public final void populateMoreServices() {

        // Clearing first keeps repeated calls from refreshUserInfo from stacking duplicate rows.
        moreServiceGroup.removeAllViews();

        ArrayList<GridItem> gridItemList = new ArrayList<>();
        gridItemList.add(new GridItem(R.id.make_money, R.drawable.make_money, R.string.my_id));
        gridItemList.add(new GridItem(R.id.promotion_manager, R.drawable.promotion_manager, R.string.promotion_manager));
        gridItemList.add(new GridItem(R.id.my_fragment_test_speed, R.drawable.my_fragment_test_speed, R.string.test_speed));
        gridItemList.add(new GridItem(R.id.my_fragment_check_ip, R.drawable.my_fragment_check_ip, R.string.my_fragment_check_ip));
        gridItemList.add(new GridItem(R.id.my_fragment_change_icon, R.drawable.my_fragment_change_icon, R.string.my_fragment_change_icon));
        gridItemList.add(new GridItem(R.id.my_fragment_change_password, R.drawable.my_fragment_reset_password, R.string.my_fragment_change_password));
        gridItemList.add(new GridItem(R.id.my_fragment_account_security, R.drawable.voucher, R.string.my_fragment_account_security));
        gridItemList.add(new GridItem(R.id.my_fragment_loss_prevention, R.drawable.my_fragment_loss_prevention, R.string.my_fragment_loss_prevention));
        gridItemList.add(new GridItem(R.id.my_fragment_common_problem, R.drawable.my_fragment_common_problem, R.string.my_fragment_common_problem));
        gridItemList.add(new GridItem(R.id.my_fragment_line_setting, R.drawable.my_fragment_online_server, R.string.line_setting));
        gridItemList.add(new GridItem(R.id.my_fragment_check_update, R.drawable.my_fragment_check_update, R.string.check_update));
        gridItemList.add(new GridItem(R.id.my_fragment_about, R.drawable.my_fragment_about, R.string.about_loop));

        // None of these twelve ids is one that addGridItems filters out, so they fill three rows
        // of four.
        addGridItems(moreServiceGroup, gridItemList, clickListener);
    }

    /**
     * Receives the result of the asynchronous update check. On success the body is parsed as JSON
     * and handed to VersionCheckCallback; on failure a network-error toast is posted; other states
     * are ignored.
     */
    public final void handleUpdateCheck(HttpClient httpClient, int state, Object object) {
        switch (state) {
            case HttpClient.STATUS_SUCCESS:
                ApkUtils.handleJsonResponse((String) object, new VersionCheckCallback(this));
                break;

            case HttpClient.STATUS_FAILED:
                // The toast is posted to the UI thread. showNetworkError is static and uses the
                // application context, so it does not need this fragment to still be attached.
                AppContext.runOnUiThread(MyFragment :: showNetworkError);
                break;
        }
    }

    public static void showNetworkError() {
        Toast.makeText(AppContext.getContext(), AppContext.getString(R.string.web_fragment_network_error), Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Lays items out in horizontal rows of at most four, skipping the logout tile when logged out
     * and the agent tile for non-agents. A row is added to viewGroup when it reaches four tiles or
     * at the last list index.
     */
    public final void addGridItems(ViewGroup viewGroup, ArrayList<GridItem> gridItemList, View.OnClickListener clickListener) {

        LinearLayout linearLayout = null;
        int itemInPerRow = 0;
        for (int i = 0; i < gridItemList.size(); i++) {

            GridItem gridItem = gridItemList.get(i);
            if (!ApiClient.getInstance().isLoggedIn()
                    && gridItem.viewId == R.id.logout_icon) {
                continue;
            }

            if (!ApiClient.getInstance().isAgent()
                    && gridItem.viewId == R.id.agent_manager) {
                continue;
            }
            // A new row starts whenever the count has been reset, which happens after each full
            // row.
            if (itemInPerRow == 0) {
                linearLayout = createRowLayout();
            }

            itemInPerRow++;
            ViewGroup inflate = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.my_fragment_grid_view_item, null, false);
            // The tile takes the item's view id so that onItemClick can switch on it when the
            // shared listener fires.
            inflate.setId(gridItem.viewId);
            ((ImageView) inflate.findViewById(R.id.my_fragment_grid_item_img)).setImageResource(gridItem.iconRes);
            ((TextView) inflate.findViewById(R.id.my_fragment_grid_item_name)).setText(gridItem.nameRes);
            // Zero width with weight 1 gives every tile in a row an equal share of the width.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            linearLayout.addView(inflate, layoutParams);
            // 每行最多4个，或到最后一项时把当前行加入
            if (itemInPerRow == 4 || i == gridItemList.size() - 1) {
                // A row is added after its tiles and the count restarts; with twelve items this
                // happens at indexes 3, 7 and 11.
                viewGroup.addView(linearLayout);
                itemInPerRow = 0;
            }
            // Every tile shares the one listener passed in, here the fragment's clickListener.
            inflate.setOnClickListener(clickListener);
        }
    }

    /**
     * Each row spans the parent's width, sizes to its content and sits 16dp below the previous
     * row.
     */
    private LinearLayout createRowLayout() {
        LinearLayout linearLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = ApkUtils.dpToPixelsApp(16);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        return linearLayout;
    }

    /**
     * Called at the end of refreshVipState, so every VIP redraw clears the shared flag.
     */
    public final void resetLoadingFlag() {
        AppContext.loadingFlag = false;
    }
}

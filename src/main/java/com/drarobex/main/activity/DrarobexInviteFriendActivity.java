/*
 * Shows the user's invite id and cached tips, lets them copy the id, share a text link through a
 * dialog, save a rendered QR share card as an image, and submit an invite code. onCreate looks up
 * the views, wires the listeners and finally calls loadInviteInfo, whose response goes from
 * onInviteLinkResult to InviteInfoCallback, which caches it and updates tipsText. Submitting a
 * code shows a loading dialog and posts the typed text; onInviteCodeResult then shows a failure
 * toast or passes the response to ApiClient.saveResponse with an InviteCodeCallback. The public
 * view fields are read by both callback classes, and they are all assigned in onCreate before the
 * first request is sent.
 */
package com.drarobex.main.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.feilun.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

import java.util.Map;

import unnamed.ApiClient;
import unnamed.ApkUtils;
import unnamed.AppContext;
import unnamed.ConfirmDialog;
import unnamed.HttpClient;
import unnamed.HttpRequest;
import unnamed.LoadingDialog;
import unnamed.PreferenceStore;
import unnamed.QrCodeGenerator;
import unnamed.RequestParams;
import unnamed.StringDecoder;

public class DrarobexInviteFriendActivity extends BaseActivity {
    public TextView inviteIdText;
    public TextView tipsText;
    public View copyButton;
    public ViewGroup shareLinkGroup;
    public ViewGroup shareQrGroup;
    public Button inviteCodeButton;
    public EditText inviteCodeEdit;
    /**
     * Fallback for tipsText when no tips have been cached yet.
     */
    public static final String defaultTips = StringDecoder.decode("", "");

    /**
     * Cancel handler for the loading dialog, so dismissing it aborts the pending invite-code
     * request; the dialog argument only fits the listener shape.
     */
    public static void cancelRequest(HttpRequest request, DialogInterface dialog) {
        request.cancel();
    }

    /**
     * Right button of the title bar, set in onCreate.
     */
    private void openPromotionManager(View view) {
        Intent intent = new Intent(this, DrarobexPromotionManagerActivity.class);
        startActivity(intent);
    }

    private void onInviteButtonClick(View view) {
        submitInviteCode();
    }

    /**
     * Reads the stored version with a default of 2 and sends it with the info request; the reply
     * is handled by onInviteLinkResult.
     */
    public final void loadInviteInfo() {
        String invitationVersionString = PreferenceStore.getInstance().getString(StringDecoder.decode("", ""), String.valueOf(2));

        // The stored version is raised to at least 2
        try {
            // Example: a stored "1" becomes "2" and is written back, while "3" is kept; a
            // non-numeric value makes parseInt throw, which is caught, so that string is sent
            // unchanged.
            if (Integer.parseInt(invitationVersionString) < 2) {
                invitationVersionString = String.valueOf(2);
                PreferenceStore.getInstance().putString(StringDecoder.decode("", ""), invitationVersionString);
            }
        } catch (Throwable err) {
            err.printStackTrace();
        }

        HttpRequest request = new HttpRequest();

        request.setCallback(this::onInviteLinkResult);

        // The version travels as a request parameter, while the posted body is built from an empty
        // map.
        request.putParam(StringDecoder.decode("", ""), invitationVersionString);
        request.post(RequestParams.getInviteInfoUrl(), RequestParams.build(new ArrayMap<String, String>()));
    }

    /**
     * Reached from the button and from the keyboard action, and both paths require the button to
     * be enabled first.
     */
    public final void submitInviteCode() {
        HttpRequest request = new HttpRequest();

        // The dialog is shown before posting so its cancel handler can abort this request; each
        // result path dismisses it.
        LoadingDialog.show(this, getText(R.string.string_loading), dialog -> cancelRequest(request, dialog));

        Map<String, String> data = new ArrayMap<>();

        // The raw text is sent as typed, with no trimming.
        data.put(StringDecoder.decode("", ""), inviteCodeEdit.getText().toString());

        request.setCallback(this::onInviteCodeResult);
        request.post(RequestParams.getInviteCodeUrl(), RequestParams.build(data));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friend);
        inviteIdText = findViewById(R.id.invite_friends_id);
        tipsText = findViewById(R.id.invite_friends_activity_tips);
        copyButton = findViewById(R.id.invite_friends_copy);
        shareLinkGroup = findViewById(R.id.invite_friends_share_by_link);
        shareQrGroup = findViewById(R.id.invite_friends_share_by_qr);

        LoopTitleBar titleBar = findViewById(R.id.invite_friends_title);

        titleBar.setRightButton(0, R.string.promotion_manager, this::openPromotionManager);
        inviteIdText.setText(String.format(getString(R.string.invite_friend_my_id), ApiClient.getInstance().getUserId()));

        final String cachedTips = PreferenceStore.getInstance().getString(StringDecoder.decode("", ""), defaultTips);

        tipsText.setText(cachedTips);

        inviteCodeButton = findViewById(R.id.invite_code_button);
        inviteCodeEdit = findViewById(R.id.invite_code_edit);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String text = inviteCodeEdit.getText().toString();
                // Example: an 8-character code keeps the button disabled and a 9-character one
                // enables it; until the first edit, the button keeps its layout state.
                boolean validate = text.length() > 8;

                inviteCodeButton.setEnabled(validate);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };

        inviteCodeEdit.addTextChangedListener(watcher);
        inviteCodeEdit.setOnEditorActionListener(this::onInviteCodeEditorAction);
        inviteCodeButton.setOnClickListener(this::onInviteButtonClick);

        // Users who may not enter a code never see the field or its button.
        if (!ApiClient.getInstance().canEnterInviteCode()) {
            findViewById(R.id.invite_friends_code_group).setVisibility(View.GONE);
        }

        // One shared listener; onShareOptionClick tells the three views apart by id.
        View.OnClickListener listener = this::onShareOptionClick;

        copyButton.setOnClickListener(listener);
        shareLinkGroup.setOnClickListener(listener);
        shareQrGroup.setOnClickListener(listener);
        loadInviteInfo();
    }

    /**
     * Returning false leaves the action unconsumed, so the editor's default handling still runs
     * after a possible submit.
     */
    public final boolean onInviteCodeEditorAction(TextView v, int actionId, KeyEvent event) {
        if (inviteCodeButton.isEnabled()) {
            submitInviteCode();
        }

        return false;
    }

    /**
     * The share text goes out through an implicit intent and the system picks the target app.
     */
    public final void shareByIntent(String shareText, View v) {
        Intent intent = new Intent();

        intent.setAction(StringDecoder.decode("", ""));
        intent.putExtra(StringDecoder.decode("", ""), shareText);
        intent.setType(StringDecoder.decode("", ""));
        startActivity(intent);
    }

    /**
     * Cancel-button path of the share dialog: copies the text, closes the dialog and confirms with
     * a toast.
     */
    public final void onCopyShareTextClick(String shareText, ConfirmDialog dialog, View v) {
        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        ClipData clip = ClipData.newPlainText(StringDecoder.decode("", ""), shareText);

        clipboard.setPrimaryClip(clip);
        dialog.dismiss();
        Toast.makeText(this, getString(R.string.invite_friend_copy_text_tips), Toast.LENGTH_SHORT).show();
    }

    public final void onShareOptionClick(View v) {
        ClipboardManager clipboard;
        ClipData clip;
        String shareText;

        switch (v.getId()) {
            // Copies only the numeric user id, not the share text.
            case R.id.invite_friends_copy:
                clipboard = getSystemService(ClipboardManager.class);
                clip = ClipData.newPlainText(StringDecoder.decode("", ""),
                        String.valueOf(ApiClient.getInstance().getUserId()));

                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, getString(R.string.my_fragment_copy_id), Toast.LENGTH_SHORT).show();
                break;
            // The positive button shares the text through another app, and the cancel button
            // copies it instead.
            case R.id.invite_friends_share_by_link:
                shareText = ApiClient.getInstance().getShareText();

                ConfirmDialog dialog = ConfirmDialog.create(this);

                dialog.setTitle(R.string.invite_friend_share_text);
                dialog.setPositiveText(getString(R.string.invite_friend_share_now));
                dialog.setMessage(shareText);
                dialog.setMessageColor(AppContext.getColor(R.color.invite_friend_dialog_content_color));
                dialog.setCancelText(getString(R.string.invite_friend_copy_text));
                dialog.setOnPositiveButtonClickListener(view -> this.shareByIntent(shareText, view));
                dialog.setOnCancelButtonClickListener(view -> this.onCopyShareTextClick(shareText, dialog, view));
                dialog.show();
                break;
            case R.id.invite_friends_share_by_qr:
                // Render the share card off-screen and save it as an image
                ViewGroup layout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.invite_share_layout, null);

                ImageView qrImage = layout.findViewById(R.id.invite_share_qr);

                TextView inviteIdText = layout.findViewById(R.id.invite_share_id);

                inviteIdText.setText(String.valueOf(ApiClient.getInstance().getUserId()));

                Bitmap logoBitmap;

                logoBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                String qrContent = ApiClient.getInstance().getInviteUrl();

                // The QR code is drawn 156 dp square with the launcher icon as its logo.
                Bitmap bitmap = QrCodeGenerator.create(qrContent,
                        ApkUtils.dpToPixelsApp(156), logoBitmap);

                qrImage.setImageBitmap(bitmap);
                // The card is never attached to a window, so it needs its own measure and layout
                // passes; without them getWidth and getHeight stay 0 and createBitmap throws.
                // AT_MOST caps it at 360 by 640 dp.
                layout.measure(View.MeasureSpec.makeMeasureSpec(ApkUtils.dpToPixelsApp(360), View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(ApkUtils.dpToPixelsApp(640), View.MeasureSpec.AT_MOST));
                layout.layout(0, 0,
                        layout.getMeasuredWidth(), layout.getMeasuredHeight());
                // The QR bitmap is already held by qrImage, so reusing the variable here leaves it
                // untouched.
                bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bitmap);

                layout.draw(canvas);
                // The file name is the absolute value of user id plus the invite URL's hash, e.g.
                // id 1000 and hash -5000 give "4000"; the same user and URL always produce the
                // same name.
                ApkUtils.saveBitmapAsJpeg(bitmap,
                        String.valueOf(Math.abs(ApiClient.getInstance().getUserId() + ApiClient.getInstance().getInviteUrl().hashCode())));
                // Frees the snapshot's pixels once saved; it must not be drawn or saved again
                // afterwards.
                bitmap.recycle();
                break;
            default:
                break;
        }
    }

    /**
     * Only success is handled; on any other status tipsText keeps the cached or default text.
     */
    public final void onInviteLinkResult(HttpClient client, int status, final Object param) {
        switch (status) {
            case HttpClient.STATUS_SUCCESS:
                String response = (String) param;

                ApkUtils.handleJsonResponse(response, new InviteInfoCallback(this));
                break;
            default:
                break;
        }
    }

    /**
     * Failure moves to the UI thread, which onInviteCodeFailed needs for its toast; success
     * dismisses the dialog and lets InviteCodeCallback report the outcome.
     */
    public final void onInviteCodeResult(HttpClient client, int status, final Object param) {
        switch (status) {
            case HttpClient.STATUS_FAILED:
                AppContext.runOnUiThread(this::onInviteCodeFailed);
                break;
            case HttpClient.STATUS_SUCCESS:
                try {
                    LoadingDialog.dismiss();
                    ApiClient.getInstance().saveResponse((String) param, new InviteCodeCallback(this));
                } catch (Throwable err) {
                    err.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ends the loading state and shows a generic failure message.
     */
    public final void onInviteCodeFailed() {
        LoadingDialog.dismiss();
        Toast.makeText(this, getString(R.string.login_activity_fail), Toast.LENGTH_SHORT).show();
    }
}

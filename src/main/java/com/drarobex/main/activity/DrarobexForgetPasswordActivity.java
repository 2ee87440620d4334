/*
 * Lets a logged-out user reset a password, or lets a logged-in user replace the password tips, and
 * posts the form to the server. onCreate reads the mode from the intent and, in the tips mode,
 * retitles the screen and hides the account and new-password fields. The submit button runs the
 * private submit, which checks the form for the current mode and picks the URL and fields. The
 * static submit then posts them through ApiClient under a loading dialog, and on success ends the
 * screen with result 1.
 */
package com.drarobex.main.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;
import com.feilun.main.R;

import java.util.Map;

import unnamed.ApiClient;
import unnamed.ApkUtils;
import unnamed.AppContext;
import unnamed.HttpRequest;
import unnamed.LoadingDialog;
import unnamed.RequestCallback;
import unnamed.RequestParams;
import unnamed.StringDecoder;

/**
 * Password recovery for a logged-out user: the account, the password tips given at
 * registration and a new password. With {@link #EXTRA_ACCOUNT_SECURITY} the logged-in user sets
 * new password tips instead. Success closes the screen with result 1 (the login screen closes
 * with it).
 */
public class DrarobexForgetPasswordActivity extends BaseActivity {
    /**
     * Key of the boolean intent extra that chooses the tips mode; an intent without it opens the
     * recovery mode.
     */
    public static final String EXTRA_ACCOUNT_SECURITY = StringDecoder.decode("", "");
    public boolean accountSecurity;
    public EditText accountEdit;
    public EditText tipsEdit;
    public EditText passwordEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        accountSecurity = getIntent().getBooleanExtra(EXTRA_ACCOUNT_SECURITY, false);
        accountEdit = findViewById(R.id.forget_password_account);
        tipsEdit = findViewById(R.id.forget_password_tips);
        passwordEdit = findViewById(R.id.forget_password_new);
        // In the tips mode only the tips field stays visible, which is why the account and
        // password checks in submit are skipped for this mode.
        if (accountSecurity) {
            ((LoopTitleBar) findViewById(R.id.forget_password_title)).setTitle(R.string.account_security);
            accountEdit.setVisibility(View.GONE);
            passwordEdit.setVisibility(View.GONE);
        }
        findViewById(R.id.forget_password_submit).setOnClickListener(v -> submit());
    }

    private void submit() {
        String account = accountEdit.getText().toString();
        String tips = tipsEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        // Since && binds tighter than ||, the tips rule (non-blank, at most 20 characters) holds
        // in both modes, while a blank account or a password that fails isLongEnough only fails
        // the recovery mode. For example, in the tips mode an empty account with tips "blue"
        // passes, but a 21-character tips text fails.
        if (ApkUtils.isBlank(tips) || tips.length() > 20
                || !accountSecurity && (ApkUtils.isBlank(account) || !ApkUtils.isLongEnough(password))) {
            Toast.makeText(this, R.string.forget_password_form_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // The tips go with every request; only the recovery request adds the account and the new
        // password.
        Map<String, String> params = new ArrayMap<>();
        params.put(StringDecoder.decode("", ""), tips);
        if (accountSecurity) {
            submit(this, RequestParams.getAccountSecurityUrl(), params, R.string.account_security_success);
        } else {
            params.put(StringDecoder.decode("", ""), account);
            params.put(StringDecoder.decode("", ""), password);
            submit(this, RequestParams.getForgetPasswordUrl(), params, R.string.forget_password_success);
        }
    }

    /** Posts a password form under the loading dialog; success toasts and closes the screen with result 1, a failure toasts its message. */
    static void submit(Activity activity, String url, Map<String, String> params, int successText) {
        // The cancel lambda is created before post returns its request, so it reads the request
        // through this one-slot array, which is filled just after the dialog shows.
        HttpRequest[] request = new HttpRequest[1];
        LoadingDialog.show(activity, activity.getText(R.string.string_loading), dialog -> request[0].cancel());
        request[0] = ApiClient.getInstance().post(url, params, new RequestCallback() {
            @Override
            public void onSuccess() {
                LoadingDialog.dismiss();
                // The callback is not assumed to be on the main thread; runOnUiThread runs the
                // toast and finish at once on the main thread and posts them otherwise.
                AppContext.runOnUiThread(() -> {
                    Toast.makeText(activity, successText, Toast.LENGTH_SHORT).show();
                    // RESULT_FIRST_USER has the value 1, which is the success result this screen
                    // hands back to its caller.
                    activity.setResult(Activity.RESULT_FIRST_USER);
                    activity.finish();
                });
            }

            @Override
            public void onFailure(int code, String message) {
                LoadingDialog.dismiss();
                // The message is the server's own, or the generic login-fail text that
                // ApiClient.post supplies when the request itself failed.
                AppContext.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
            }
        });
    }
}

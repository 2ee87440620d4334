/*
 * Reads the two password fields on submit and rejects the form with a toast when the old one is
 * blank or the new one fails ApkUtils.isLongEnough. Otherwise both go into a parameter map and are
 * sent through DrarobexForgetPasswordActivity.submit to the change-password address, together with
 * the success message to show.
 */
package com.drarobex.main.activity;

import android.os.Bundle;
import android.util.ArrayMap;
import android.widget.EditText;
import android.widget.Toast;

import com.drarobex.main.BaseActivity;
import com.feilun.main.R;

import java.util.Map;

import unnamed.ApkUtils;
import unnamed.RequestParams;
import unnamed.StringDecoder;

/** Changes the logged-in account's password: the old one, and a new one as long as registration asks. */
public class DrarobexChangePasswordActivity extends BaseActivity {
    public EditText oldPasswordEdit;
    public EditText newPasswordEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        oldPasswordEdit = findViewById(R.id.change_password_old);
        newPasswordEdit = findViewById(R.id.change_password_new);
        findViewById(R.id.change_password_submit).setOnClickListener(v -> submit());
    }

    private void submit() {
        String oldPassword = oldPasswordEdit.getText().toString();
        String newPassword = newPasswordEdit.getText().toString();
        // The old password is checked only for being blank; the length rule applies to the new one
        // alone.
        if (ApkUtils.isBlank(oldPassword) || !ApkUtils.isLongEnough(newPassword)) {
            Toast.makeText(this, R.string.change_password_form_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // The keys come from StringDecoder; the first carries the old password and the second the
        // new one.
        Map<String, String> params = new ArrayMap<>();
        params.put(StringDecoder.decode("", ""), oldPassword);
        params.put(StringDecoder.decode("", ""), newPassword);
        DrarobexForgetPasswordActivity.submit(this, RequestParams.getChangePasswordUrl(), params, R.string.change_password_success);
    }
}

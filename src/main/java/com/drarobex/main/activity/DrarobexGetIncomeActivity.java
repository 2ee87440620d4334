package com.drarobex.main.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.feilun.main.R;
import com.drarobex.main.BaseActivity;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import unnamed.StringDecoder;
import unnamed.PreferenceStore;
import unnamed.ApkUtils;
import unnamed.AppContext;
import unnamed.HttpClient;
import unnamed.HttpRequest;
import unnamed.LoadingDialog;
import unnamed.ConfirmDialog;
import unnamed.RequestParams;

/**
 * 提现
 */
public class DrarobexGetIncomeActivity extends BaseActivity {
    public static final String typeExtraKey = StringDecoder.decode("", "");
    public static final String usdtRateExtraKey = StringDecoder.decode("", "");
    public static final String balanceExtraKey = StringDecoder.decode("", "");
    public int type;
    public double usdtRate;
    public String converted;
    public EditText accountEdit, nameEdit, numberEdit;
    public HttpRequest request;
    public int balance;
    public Button submitButton;
    public TextView hitView;
    public TextView totalMoneyView;
    public TextView moneyView;

    private void handleClick(View v) {
        switch (v.getId()) {
            case R.id.get_income_account_help:
            case R.id.get_income_type_help:
                final ConfirmDialog helpDialog = ConfirmDialog.create(this);
                if (v.getId() == R.id.get_income_account_help) {
                    if (type == 1) {
                        helpDialog.setTitle(R.string.usdt_account_help_title);
                        helpDialog.setMessage(R.string.usdt_account_help_content);
                    } else {
                        helpDialog.setTitle(R.string.alipay_account_help_title);
                        helpDialog.setMessage(R.string.alipay_account_help_content);
                    }
                } else if (v.getId() == R.id.get_income_type_help) {
                    if (type == 1) {
                        helpDialog.setTitle(R.string.usdt_type_help_title);
                        helpDialog.setMessage(R.string.usdt_type_help_content);
                    } else {
                        helpDialog.setTitle(R.string.alipay_name_help_title);
                        helpDialog.setMessage(R.string.alipay_name_help_content);
                    }
                }
                helpDialog.setPositiveText(getString(R.string.app_make_sure));
                helpDialog.setOnPositiveButtonClickListener(v1 -> helpDialog.dismiss());
                helpDialog.show();
                break;
            case R.id.get_income_button:
                final ConfirmDialog confirmDialog = ConfirmDialog.create(this);
                confirmDialog.setTitle(R.string.withdraw_income);
                confirmDialog.setMessage(R.string.withdraw_income_confirm);
                confirmDialog.setCancelText(R.string.app_cancel);
                confirmDialog.setPositiveText(R.string.app_make_sure);
                confirmDialog.setOnPositiveButtonClickListener(v12 -> confirmWithdraw(confirmDialog, v12));
                confirmDialog.show();
                break;

        }
    }

    public final void confirmWithdraw(ConfirmDialog dialog, View v) {
        dialog.dismiss();
        submitWithdraw(type, accountEdit.getText().toString(), nameEdit.getText().toString(), numberEdit.getText().toString(), converted, usdtRate);
    }

    private void fillAllBalance(View v) {
        numberEdit.setText(BigDecimal.valueOf(balance, 2).stripTrailingZeros().toPlainString());
    }

    /** A partial entry (a lone decimal point) is no amount yet. */
    private static boolean isAmount(String text) {
        try {
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public final void submitWithdraw(final int type, final String account, final String name, String amount, final String converted, final double usdtRate) {
        LoadingDialog.show(this, getString(R.string.string_loading), this::onLoadingCancel);
        Map<String, String> params = new ArrayMap<String, String>();
        params.put(StringDecoder.decode("", ""), String.valueOf(type));
        params.put(StringDecoder.decode("", ""), account);
        params.put(balanceExtraKey, amount);
        if (type == 2) {
            params.put(StringDecoder.decode("", ""), name);
        } else {
            params.put(StringDecoder.decode("", ""), converted);
            params.put(StringDecoder.decode("", ""), String.valueOf(usdtRate));
            params.put(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
        }
        request = new HttpRequest();
        request.setCallback((client, status, response) -> {
            if (status == HttpClient.STATUS_SUCCESS) {
                request = null;
                AppContext.runOnUiThread(() -> dismissLoading());
                try {
                    JSONObject json = new JSONObject((String) response);
                    int state = json.optInt(StringDecoder.decode("", ""), -1);
                    final String message = json.optString(StringDecoder.decode("", ""));
                    if (state == 1) {
                        AppContext.runOnUiThread(() -> finishWithSuccess(message));
                        if (type == 1) {
                            if (!account.equals(PreferenceStore.getInstance().getString(StringDecoder.decode("", ""), ""))) {
                                PreferenceStore.getInstance().putString(StringDecoder.decode("", ""), account);
                            }
                        } else {
                            if (!account.equals(PreferenceStore.getInstance().getString(StringDecoder.decode("", ""), ""))) {
                                PreferenceStore.getInstance().putString(StringDecoder.decode("", ""), account);
                            }
                            if (!name.equals(PreferenceStore.getInstance().getString(StringDecoder.decode("", ""), ""))) {
                                PreferenceStore.getInstance().putString(StringDecoder.decode("", ""), name);
                            }
                        }
                    } else {
                        AppContext.runOnUiThread(() -> showMessage(message));
                    }
                } catch (Throwable e) {
                    AppContext.runOnUiThread(() -> showNetworkError());
                    e.printStackTrace();
                }
            } else if (status == HttpClient.STATUS_FAILED) {
                request = null;
                AppContext.runOnUiThread(() -> onNetworkFailure());
            }
        });
        request.post(RequestParams.getWithdrawUrl(), RequestParams.build(params));
    }

    public final void onLoadingCancel(DialogInterface dialog) {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    public final void onNetworkFailure() {
        dismissLoading();
        Toast.makeText(this, getString(R.string.web_fragment_network_error), Toast.LENGTH_SHORT).show();
    }

    public final void finishWithSuccess(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        setResult(Activity.RESULT_OK);
        finish();
    }

    public final void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public final void showNetworkError() {
        Toast.makeText(this, getString(R.string.web_fragment_network_error), Toast.LENGTH_SHORT).show();
    }

    public static void dismissLoading() {
        LoadingDialog.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_income);

        type = getIntent().getIntExtra(typeExtraKey, 1);
        hitView = findViewById(R.id.get_income_current_hit);
        balance = getIntent().getIntExtra(balanceExtraKey, 0);
        totalMoneyView = findViewById(R.id.get_income_total_money);
        totalMoneyView.setText(String.format(getString(R.string.left_money), balance / 100.));
        moneyView = findViewById(R.id.get_income_current_money);
        accountEdit = findViewById(R.id.get_income_account);
        nameEdit = findViewById(R.id.get_income_name_edit);
        numberEdit = findViewById(R.id.get_income_number);
        submitButton = findViewById(R.id.get_income_button);
        if (type == 1) {
            usdtRate = getIntent().getDoubleExtra(usdtRateExtraKey, 0);
            if (usdtRate <= 0) {
                Toast.makeText(this, getString(R.string.web_fragment_network_error), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            hitView.setText(String.format(getString(R.string.usdt_income_num), usdtRate));
            String account = PreferenceStore.getInstance().getString(StringDecoder.decode("", ""), "");
            if (!ApkUtils.isBlank(account)) {
                accountEdit.setText(account);
            }
        } else {
            TextView textView = findViewById(R.id.get_income_account_text);
            textView.setText(R.string.alipay_account);
            textView = findViewById(R.id.get_income_type);
            textView.setText(R.string.alipay_account_name);
            textView = findViewById(R.id.get_income_handling_fee);
            textView.setText(StringDecoder.decode("", ""));
            String alipayAccount = PreferenceStore.getInstance().getString(StringDecoder.decode("", ""), "");
            if (!ApkUtils.isBlank(alipayAccount)) {
                accountEdit.setText(alipayAccount);
            }
            hitView.setText(R.string.obtain_number);
            moneyView.setText(StringDecoder.decode("", ""));
            String alipayName = PreferenceStore.getInstance().getString(StringDecoder.decode("", ""), "");
            if (!ApkUtils.isBlank(alipayName)) {
                nameEdit.setText(alipayName);
            } else {
                nameEdit.setText(null);
            }
            nameEdit.setFocusable(true);
            nameEdit.setFocusableInTouchMode(true);
        }
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged (Editable s) {
                if (ApkUtils.isShortText(accountEdit.getText().toString()) && ApkUtils.isBriefText(nameEdit.getText().toString()) && isAmount(numberEdit.getText().toString())) {
                    if (Double.parseDouble(numberEdit.getText().toString()) * 100 <= balance) {
                        submitButton.setEnabled(true);
                        submitButton.setTextColor(AppContext.getColor(R.color.white_color));
                    } else {
                        submitButton.setEnabled(false);
                        submitButton.setTextColor(AppContext.getColor(R.color.prom_hit));
                    }
                } else {
                    submitButton.setEnabled(false);
                    submitButton.setTextColor(AppContext.getColor(R.color.prom_hit));
                }
                if (isAmount(numberEdit.getText().toString())) {
                    double amount = Double.parseDouble(numberEdit.getText().toString());
                    if (type == 1) {
                        converted = String.format(StringDecoder.decode("", ""), amount / usdtRate);
                        moneyView.setText(converted + StringDecoder.decode("", ""));
                    } else {
                        moneyView.setText(amount + StringDecoder.decode("", ""));
                    }
                }

            }
        };
        accountEdit.addTextChangedListener(watcher);
        nameEdit.addTextChangedListener(watcher);
        numberEdit.addTextChangedListener(watcher);
        View.OnClickListener listener = this::handleClick;
        findViewById(R.id.get_income_account_help).setOnClickListener(listener);
        findViewById(R.id.get_income_type_help).setOnClickListener(listener);
        submitButton.setOnClickListener(listener);
        findViewById(R.id.get_income_all).setOnClickListener(this::fillAllBalance);
    }
}

/*
 * Shows one withdrawal record passed in through the intent as a Serializable WithdrawRecord, with
 * its amount, received amount, status, account, order id and time. Every view is filled from that
 * record once in onCreate. The copy buttons put the account or the order id on the clipboard, and
 * both the title-bar button and the questions row open customer service. The copy handlers read
 * the same withdraw field later, when tapped.
 */
package com.drarobex.main.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.feilun.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

import java.text.SimpleDateFormat;

import unnamed.AppContext;
import unnamed.StringDecoder;
import unnamed.WithdrawRecord;

public class DrarobexWithdrawDetailActivity extends BaseActivity {

    /**
     * Set once from the intent extra in onCreate and then read both there and by the copy
     * handlers, so the extra must be present when the screen starts.
     */
    public WithdrawRecord withdraw;
    /**
     * Formats withdraw.time, a long; DateFormat.format(Object) treats a Number as milliseconds
     * since the epoch.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decode("", ""));

    /**
     * Attached to the title bar's right button; it opens the same customer-service entry as
     * onQuestionsClick.
     */
    private void onContactServiceClick(View view) {
        AppContext.openCustomerService(this);
    }

    /**
     * Attached to the have-questions row.
     */
    private void onQuestionsClick(View view) {
        AppContext.openCustomerService(this);
    }

    private void copyAddress(View view) {
        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        // String.valueOf turns a null account into the text "null" instead of throwing.
        clipboard.setPrimaryClip(ClipData.newPlainText(StringDecoder.decode("", ""), String.valueOf(withdraw.account)));
        Toast.makeText(this, getString(R.string.account_copy), Toast.LENGTH_SHORT).show();
    }

    private void copyOrderId(View view) {
        ClipboardManager clipboard = getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText(StringDecoder.decode("", ""), String.valueOf(withdraw.orderId)));
        Toast.makeText(this, getString(R.string.order_copy), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_detail);

        // The record is the only input for this screen; every view below is filled from it.
        withdraw = (WithdrawRecord) getIntent().getSerializableExtra(StringDecoder.decode("", ""));

        LoopTitleBar titleBar = findViewById(R.id.withdraw_detail_title);
        titleBar.setRightButton(0, R.string.contact_customer_service, this::onContactServiceClick);
        findViewById(R.id.have_questions).setOnClickListener(this::onQuestionsClick);

        // 提现金额
        if (withdraw.type == 1) {
            ((TextView) findViewById(R.id.withdraw_detail_money)).setText(String.format(getString(R.string.withdraw_detail_money), withdraw.amount / 100.0, withdraw.fee));
            ((TextView) findViewById(R.id.withdraw_detail_get)).setText(withdraw.receivedAmount + StringDecoder.decode("", ""));
        } else {
            ((TextView) findViewById(R.id.withdraw_detail_get)).setText(withdraw.amount / 100.0 + StringDecoder.decode("", ""));
            ((TextView) findViewById(R.id.withdraw_detail_address_text)).setText(R.string.alipay_account);
            // Only records whose type is not 1 reach here. Their amount is stored in hundredths,
            // so 1250 is shown as 12.5, the address label switches to the Alipay account text, and
            // the network and fee rows are hidden because they do not apply.
            findViewById(R.id.withdraw_detail_network).setVisibility(View.GONE);
            findViewById(R.id.withdraw_detail_fee).setVisibility(View.GONE);
        }

        // 提现状态
        int status = withdraw.status;
        // Statuses 2, 3 and 4 each set their own text; any other status leaves the layout's
        // default status image and text unchanged.
        switch (status) {
            case 2:
                ((TextView) findViewById(R.id.withdraw_detail_status_text)).setText(R.string.processed);
                break;
            // Statuses 3 and 4 share the failed icon and differ only in their text.
            case 3:
                ((ImageView) findViewById(R.id.withdraw_detail_status_img)).setImageResource(R.drawable.withdraw_status_failed_icon);
                ((TextView) findViewById(R.id.withdraw_detail_status_text)).setText(R.string.verification_failed);
                break;
            case 4:
                ((ImageView) findViewById(R.id.withdraw_detail_status_img)).setImageResource(R.drawable.withdraw_status_failed_icon);
                ((TextView) findViewById(R.id.withdraw_detail_status_text)).setText(R.string.account_error);
                break;
        }

        // 提现账号
        ((TextView) findViewById(R.id.withdraw_detail_address)).setText(withdraw.account);

        // 订单编号
        ((TextView) findViewById(R.id.withdraw_detail_order_id)).setText(withdraw.orderId);

        // 提现时间
        ((TextView) findViewById(R.id.withdraw_detail_time)).setText(dateFormat.format(withdraw.time));

        // The copy handlers read withdraw when tapped, not at the time they are attached.
        findViewById(R.id.withdraw_detail_address_copy).setOnClickListener(this::copyAddress);
        findViewById(R.id.withdraw_detail_order_id_copy).setOnClickListener(this::copyOrderId);

    }
}

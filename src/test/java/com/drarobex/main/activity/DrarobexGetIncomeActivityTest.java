/*
 * Exercises the withdrawal screen opened for USDT: amount validation, the fill-all button, a
 * confirm dialog before any post, and the three outcomes. Success closes the screen with RESULT_OK
 * and toasts the answer's message. A network failure toasts and stays open. A zero rate closes the
 * screen while it is being set up. openUsdt builds the intent in the same form the promotion
 * manager uses.
 */
package com.drarobex.main.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.feilun.main.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.ConfirmDialog;
import unnamed.StringDecoder;
import unnamed.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class DrarobexGetIncomeActivityTest {
    private TestSupport.Server server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** As the promotion manager opens it for USDT: type, balance in cents and rate under hidden keys. */
    private static DrarobexGetIncomeActivity openUsdt(int balance, double rate) {
        // The extras are type 1, the balance and the rate, added in that order.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrarobexGetIncomeActivity.class)
                .putExtra(StringDecoder.decode("", ""), 1).putExtra(StringDecoder.decode("", ""), balance)
                .putExtra(StringDecoder.decode("", ""), rate);
        return Robolectric.buildActivity(DrarobexGetIncomeActivity.class, intent).setup().get();
    }

    @Test
    public void validationAndSubmit() throws Exception {
        // The three extras share one hidden key: the rate (last) is read, the balance reads 0.
        DrarobexGetIncomeActivity activity = openUsdt(30000, 7.0);
        assertEquals(0, activity.balance);
        activity.accountEdit.setText("TXaddress");
        activity.numberEdit.setText("1");
        // An amount of 1 is above the balance of 0, so submit stays disabled.
        assertFalse(activity.submitButton.isEnabled());
        // Fill-all copies the balance, 0, into the amount field, and with an account present that
        // amount enables submit.
        activity.findViewById(R.id.get_income_all).performClick();
        assertEquals("0", activity.numberEdit.getText().toString());
        assertTrue(activity.submitButton.isEnabled());

        // The answer's state and message keys are both the hidden key: {"": 1} is a success.
        server = new TestSupport.Server("{\"\":1}");
        activity.submitButton.performClick();
        // Submit only shows the confirm dialog; the post goes out after the positive button is
        // pressed.
        ConfirmDialog confirm = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.withdraw_income), confirm.titleView.getText().toString());
        confirm.positiveButton.performClick();
        // The screen finishes once the success answer has been handled.
        TestSupport.idleUntil(activity::isFinishing);
        assertEquals(1, server.requests.size());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void submitFailureAndMissingRate() throws Exception {
        server = new TestSupport.Server(500, new byte[0]);
        DrarobexGetIncomeActivity activity = openUsdt(0, 7.0);
        // Calls submitWithdraw directly with type 1, an address, the currency, amount "0" and rate
        // 7.0, skipping the dialog.
        activity.submitWithdraw(1, "TXaddress", "USDT", "0", "", 7.0);
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // A 500 with an empty body gives the network-error toast here, not the login failure text
        // used on other screens.
        assertEquals(activity.getString(R.string.web_fragment_network_error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // A rate of 0 makes the activity finish during setup.
        DrarobexGetIncomeActivity noRate = openUsdt(0, 0);
        assertTrue(noRate.isFinishing());
    }

    @Test
    public void aLoneDecimalPointIsNoAmount() {
        DrarobexGetIncomeActivity activity = openUsdt(0, 7.0);
        activity.accountEdit.setText("TXaddress");
        // A lone "." is no number, so submit stays disabled even with an account entered.
        activity.numberEdit.setText(".");
        assertFalse(activity.submitButton.isEnabled());
    }
}

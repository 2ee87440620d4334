/*
 * One Robolectric test of the withdrawal detail screen. It passes a serializable record in the
 * starting intent and checks the shown amount, status text and icon, the hidden fee row and the
 * order number. Then it checks that the copy button puts the order number on the system clipboard.
 */
package com.drarobex.main.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.feilun.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.StringDecoder;
import unnamed.WithdrawRecord;

@RunWith(RobolectricTestRunner.class)
public class DrarobexWithdrawDetailActivityTest {

    @Test
    public void showsTheWithdrawalAndCopiesItsOrderNumber() {
        // Type 2 with status 3 is the case under test; the record reaches the screen serialized
        // into the intent extra.
        WithdrawRecord record = new WithdrawRecord();
        record.type = 2;
        record.status = 3;
        record.amount = 12345;
        record.account = "alipay@example.com";
        record.orderId = "A100";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrarobexWithdrawDetailActivity.class)
                .putExtra(StringDecoder.decode("", ""), record);
        DrarobexWithdrawDetailActivity activity = Robolectric.buildActivity(DrarobexWithdrawDetailActivity.class, intent).setup().get();
        // The amount is stored in hundredths: 12345 / 100 shows as 123.45, with two decimals.
        assertEquals("123.45", ((TextView) activity.findViewById(R.id.withdraw_detail_get)).getText().toString());
        assertEquals(activity.getString(R.string.verification_failed), ((TextView) activity.findViewById(R.id.withdraw_detail_status_text)).getText().toString());
        // getCreatedFromResId gives the drawable resource the image was set from, so the status
        // icon is checked by id rather than by pixels.
        assertEquals(R.drawable.withdraw_status_failed_icon,
                shadowOf(((ImageView) activity.findViewById(R.id.withdraw_detail_status_img)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, activity.findViewById(R.id.withdraw_detail_fee).getVisibility());
        assertEquals("A100", ((TextView) activity.findViewById(R.id.withdraw_detail_order_id)).getText().toString());

        activity.findViewById(R.id.withdraw_detail_order_id_copy).performClick();
        // Reads the first item of the primary clip, so the copy is checked on the clipboard
        // itself, not on the text field.
        assertEquals("A100", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }
}

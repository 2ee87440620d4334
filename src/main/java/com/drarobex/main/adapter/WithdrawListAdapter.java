/*
 * Shows the withdrawals with the paging and footer of PromotionListAdapter, binding each row from
 * a WithdrawRecord: the method, the amount, the status and the time. A tap on a row opens the
 * detail screen with that record in the intent.
 */
package com.drarobex.main.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.main.activity.DrarobexWithdrawDetailActivity;
import com.drarobex.main.adapter.holder.WithdrawItemHolder;
import com.feilun.main.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import unnamed.StringDecoder;
import unnamed.WithdrawRecord;

/** The withdrawals, paged as {@link PromotionListAdapter} pages; a tap opens the withdrawal's detail. */
public class WithdrawListAdapter extends PromotionListAdapter {

    public WithdrawListAdapter(Context context, ArrayList list, boolean hasMore, View.OnClickListener loadMoreListener) {
        super(context, list, hasMore, loadMoreListener);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemHolder(ViewGroup parent) {
        return new WithdrawItemHolder(inflate(R.layout.withdraw_list_item, parent));
    }

    @Override
    protected void onBindItem(RecyclerView.ViewHolder holder, Object item) {
        WithdrawItemHolder row = (WithdrawItemHolder) holder;
        WithdrawRecord record = (WithdrawRecord) item;
        // Type 1 shows the USDT method; every other type shows Alipay.
        row.title.setText(record.type == 1 ? R.string.usdt_method : R.string.alipay_method);
        row.money.setText(String.format(Locale.getDefault(), "%.2f", record.amount / 100.0));
        // Status 2 is processed, 3 failed verification and 4 an account error; every other value,
        // 0 and 1 included, shows as still processing.
        row.status.setText(record.status == 2 ? R.string.processed
                : record.status == 3 ? R.string.verification_failed
                : record.status == 4 ? R.string.account_error : R.string.withdraw_processing);
        row.time.setText(dateFormat.format(new Date(record.time)));
        // putExtra accepts the record only because WithdrawRecord is Serializable or Parcelable,
        // and the detail screen receives it under this key.
        row.itemView.setOnClickListener(v -> context.startActivity(
                new Intent(context, DrarobexWithdrawDetailActivity.class).putExtra(StringDecoder.decode("", ""), record)));
    }
}

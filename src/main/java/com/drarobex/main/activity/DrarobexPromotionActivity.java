/*
 * Shows the user's share link, built from the share base URL plus the ApiClient user id. One
 * shared click listener offers four actions: copying the link, opening it through a decoded intent
 * action, opening the promotion manager, and rendering a QR share card. handleClick chooses the
 * action by the id of the clicked view.
 */
package com.drarobex.main.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.feilun.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.View.LoopTitleBar;

import unnamed.ApiClient;
import unnamed.ApkUtils;
import unnamed.QrCodeGenerator;
import unnamed.RequestParams;
import unnamed.StringDecoder;

public class DrarobexPromotionActivity extends BaseActivity {
	public LoopTitleBar titleBar;
	public View copyButton, downloadButton, saveQrButton;
	public TextView promotionText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The link is built once here, before the layout is set, and passed to every click; the
		// text view shows the same concatenation.
		final String url = RequestParams.getShareBaseUrl() + ApiClient.getInstance().getUserId();
		setContentView(R.layout.activity_promotion);
		titleBar = findViewById(R.id.promotion_title_bar);
		copyButton = findViewById(R.id.promotion_copy);
		downloadButton = findViewById(R.id.promotion_download);
		saveQrButton = findViewById(R.id.problem_save_qr);
		promotionText = findViewById(R.id.promotion_text);
		
		promotionText.setText(RequestParams.getShareBaseUrl() + ApiClient.getInstance().getUserId());
		View.OnClickListener onClickListener = new View.OnClickListener() {
			public void onClick(View view) {
				handleClick(url, view);
			}
		};
		
		// All four handlers share one listener, so handleClick must recognise each id; an id
		// missing from the switch does nothing.
		titleBar.setRightButton(R.drawable.promotion_manager, 0, onClickListener);
		copyButton.setOnClickListener(onClickListener);
		downloadButton.setOnClickListener(onClickListener);
		saveQrButton.setOnClickListener(onClickListener);
	}
	
	public final void handleClick(String url, View v) {
		switch (v.getId()) {
			case R.id.promotion_copy:
				ClipboardManager clip = getSystemService(ClipboardManager.class);
				// Copies the link as plain text under a decoded label, then confirms with a toast.
				ClipData clipData = ClipData.newPlainText(StringDecoder.decode("", ""), url);
				clip.setPrimaryClip(clipData);
				Toast.makeText(DrarobexPromotionActivity.this, getString(R.string.promotion_copy_toast), Toast.LENGTH_SHORT).show();
				break;
			case R.id.promotion_download:
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(StringDecoder.decode("", ""), uri);
				startActivity(intent);
				break;
			case R.id.title_bar_right_group:
				startActivity(new Intent(this, DrarobexPromotionManagerActivity.class));
				break;
			case R.id.problem_save_qr:
				// The card is inflated with no parent and never attached, so it must be measured
				// and laid out by hand before drawing; the invite-people row is hidden and the
				// user id shown.
				ViewGroup layout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.invite_share_layout, null);
				ImageView qrImageView = layout.findViewById(R.id.invite_share_qr);
				View peopleGroup = layout.findViewById(R.id.invite_people_group);
				peopleGroup.setVisibility(View.GONE);
				TextView inviteId = layout.findViewById(R.id.invite_share_id);
				inviteId.setText(String.valueOf(ApiClient.getInstance().getUserId()));
				// The QR code is generated at 156 dp converted to pixels, with the launcher icon
				// bitmap passed in.
				Bitmap qr = QrCodeGenerator.create(url, ApkUtils.dpToPixelsApp(156), BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
				qrImageView.setImageBitmap(qr);
				// AT_MOST caps the card at 360 by 640 dp; layout then sets its bounds to the
				// measured size, which the bitmap takes as its own.
				layout.measure(View.MeasureSpec.makeMeasureSpec(ApkUtils.dpToPixelsApp(360), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(ApkUtils.dpToPixelsApp(640), View.MeasureSpec.AT_MOST));
				layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
				int width = layout.getWidth();
				int height = layout.getHeight();
				Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				layout.draw(new Canvas(resultBitmap));
				// The share name is the absolute value of the user id plus the link's hash. The
				// bitmap is recycled right after this call, so shareBitmap must be done with it
				// before returning.
				ApkUtils.shareBitmap(this, resultBitmap, String.valueOf(Math.abs(ApiClient.getInstance().getUserId() + url.hashCode())));
				resultBitmap.recycle();
				break;
		}
	}
	
}

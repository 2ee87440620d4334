/*
 * Shows a QR code for the invite URL from the ApiClient singleton, drawn at 156 dp with the
 * launcher icon passed in, and routes taps on a save view and four link views through one click
 * listener. The save path runs on the background executor and returns to the UI thread for its
 * toast; each link view opens its stored URL through ApkUtils.openLink.
 */
package com.drarobex.main.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.feilun.main.R;
import com.drarobex.main.BaseActivity;

import unnamed.ApiClient;
import unnamed.ApkUtils;
import unnamed.AppContext;
import unnamed.BackgroundExecutor;
import unnamed.QrCodeGenerator;
import unnamed.StringDecoder;

public class DrarobexLossPreventionActivity extends BaseActivity {
	public static String facebookUrl = StringDecoder.decode("", "");
	public static String instagramUrl = StringDecoder.decode("", "");
	public static String twitterUrl = StringDecoder.decode("", "");
	public static String telegramUrl = StringDecoder.decode("", "");

	private void showSaveQrToast() {
		Toast.makeText(DrarobexLossPreventionActivity.this, getString(R.string.loss_prevention_save_qr), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Runs on the background executor, so the confirmation toast is handed to the UI thread
	 * through AppContext.runOnUiThread after shareInviteQrCode returns.
	 */
	private void saveQrImage() {
		ApkUtils.shareInviteQrCode();
		AppContext.runOnUiThread(() -> showSaveQrToast());
	}

	private void onShareClick(final View v) {
		// Dispatches on the clicked view's id; an id not listed here does nothing.
		switch (v.getId()) {
			case R.id.loss_prevention_save: {
				BackgroundExecutor.getExecutor().execute(() -> saveQrImage());
				break;
			}
			case R.id.facebook_view: {
				ApkUtils.openLink(this, facebookUrl, StringDecoder.decode("", ""));
				break;
			}
			case R.id.instagram_view: {
				ApkUtils.openLink(this, instagramUrl, StringDecoder.decode("", ""));
				break;
			}
			case R.id.twitter_view: {
				ApkUtils.openLink(this, twitterUrl, StringDecoder.decode("", ""));
				break;
			}
			case R.id.telegram_view: {
				// This link alone passes null as the third argument to openLink.
				ApkUtils.openLink(this, telegramUrl, null);
				break;
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loss_prevention);
		ImageView imageView = findViewById(R.id.loss_prevention_qr);
		imageView.setImageBitmap(QrCodeGenerator.create(ApiClient.getInstance().getInviteUrl(),
			ApkUtils.dpToPixelsApp(156), BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)));
		View.OnClickListener onClickListener = v -> onShareClick(v);
		findViewById(R.id.facebook_view).setOnClickListener(onClickListener);
		findViewById(R.id.instagram_view).setOnClickListener(onClickListener);
		findViewById(R.id.twitter_view).setOnClickListener(onClickListener);
		findViewById(R.id.telegram_view).setOnClickListener(onClickListener);
		findViewById(R.id.loss_prevention_save).setOnClickListener(onClickListener);
	}
}

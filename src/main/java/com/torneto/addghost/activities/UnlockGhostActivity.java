/*
 * Offers two ways to unlock a ghost, buying the ad-removal product or watching a rewarded video,
 * and reports which through the result. onCreate sets RESULT_CANCELED with the starting intent,
 * and finishWithResult replaces it with RESULT_OK and an app.purchases flag: true after a handled
 * purchase, false after a completed video. The video button is dimmed while consent exists but no
 * video is loaded, and each load, close or playback event refreshes it through updateVideoButton.
 */
package com.torneto.addghost.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torneto.addghost.R;
import com.torneto.addghost.PrefsUtils;
import com.torneto.addghost.ImageUtils;
import com.torneto.addghost.gdpr.GDPRCheckActivity;
import com.torneto.addghost.billing.BillingManager;
import com.torneto.addghost.billing.PurchaseListener;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;

import java.util.Set;

public class UnlockGhostActivity extends Activity implements MoPubRewardedVideoListener, PurchaseListener {
	BillingManager billingHelper;
	int ghostId;
	LinearLayout videoButton;
	String rewardedVideoId;
	TextView prizeText;

	/**
	 * Returns the starting intent itself, still holding ghostID, with the purchases flag added.
	 */
	private void finishWithResult(boolean purchases) {
		getIntent().putExtra("app.purchases", purchases);
		setResult(RESULT_OK, getIntent());
		finish();
	}

	@Override
	public void onDisconnected() {

	}

	@Override
	public void onPurchaseHandled() {
		finishWithResult(true);
	}

	@Override
	public void onPurchaseFailed() {

	}

	@Override
	public void onNoPurchases() {

	}

	@Override
	public void onConnected() {

	}

	@Override
	public void onConnectionFailed() {

	}

	@Override
	public void onRewardedVideoStarted(String adUnitId) {

	}

	@Override
	public void onRewardedVideoClicked(String adUnitId) {

	}

	@Override
	public void onSkuDetailsLoaded(String sku, String prize, long priceAmountMicros) {

	}

	public void updateVideoButton() {
		// Full opacity without consent too, because a tap then offers the consent reset in dialog
		// 0.
		if (MoPubRewardedVideos.hasRewardedVideo(rewardedVideoId) || !GDPRCheckActivity.hasConsent(this)) {
			videoButton.setAlpha(1.0f);
		} else {
			videoButton.setAlpha(0.2f);
		}
	}

	public void onClickBack(View v) {
		finish();
	}

	public void onClickBuy(View v) {
		if (billingHelper != null && billingHelper.isConnected()) {
			billingHelper.launchPurchase(BillingManager.productIds[0]);
		}
	}

	public void onClickWatchVideo(View v) {
		// Without consent, dialog 0; with consent but no loaded video, dialog 1 when online or 2
		// when offline.
		if (GDPRCheckActivity.hasConsent(this)) {
			if (MoPubRewardedVideos.hasRewardedVideo(rewardedVideoId)) {
				MoPubRewardedVideos.showRewardedVideo(rewardedVideoId);
			} else {
				if (ImageUtils.isNetworkAvailable(this)) {
					showDialog(1);
				} else {
					showDialog(2);
				}
			}
		} else {
			showDialog(0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MoPub.onCreate(this);
		setContentView(R.layout.unlockghost_layout);
		videoButton = (LinearLayout) findViewById(R.id.unlock_grave_button_video);
		LinearLayout buyButton = (LinearLayout) findViewById(R.id.unlock_grave_button_buy);
		prizeText = (TextView) findViewById(R.id.unlock_grave_button_prize);

		billingHelper = BillingManager.getInstance(this);
		billingHelper.setListener(this);

		// Index 0 matches productIds[0] bought in onClickBuy; with no known price the label keeps
		// its layout text.
		String prize = BillingManager.getPurchasePrizes(this)[0];

		if (prize != null) {
			long priceLong = BillingManager.getPurchasePriceMicros(this)[0];
			setPrizeLabel(prize, priceLong);
		}

		rewardedVideoId = getResources().getString(R.string.mopub_rewarded_video);

		// Reward videos
		MoPubRewardedVideos.setRewardedVideoListener(this);

		// Loads only with consent and when no video is already available; the listener is
		// registered first so load events refresh the button.
		if (GDPRCheckActivity.hasConsent(this) && !MoPubRewardedVideos.hasRewardedVideo(rewardedVideoId)) {
			MoPubRewardedVideos.loadRewardedVideo(rewardedVideoId);
		}

		updateVideoButton();

		ghostId = getIntent().getIntExtra("ghostID", 0);

		if (savedInstanceState != null) {
			savedInstanceState.getInt("ghostID");
		}
		// Default outcome if the user leaves by Back or onClickBack.
		setResult(RESULT_CANCELED, getIntent());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// All dialogs use the light device dialog theme.
		AlertDialog.Builder ad = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog);

		switch (id) {
		case 0:
			ad.setPositiveButton(R.string.unlockghost_videoad_changeconsent_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					GDPRCheckActivity.resetConsent(UnlockGhostActivity.this);
					Context context = getBaseContext();
					Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
					mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mStartActivity.putExtra("addghost_returntoeditor", true);
					finish();
					startActivity(mStartActivity);
				}
			});
			ad.setNegativeButton(R.string.unlockghost_videoad_changeconsent_no, null);
			ad.setMessage(getString(R.string.unlockghost_videoad_changeconsent));
			return ad.create();
		case 1:
			ad.setPositiveButton(R.string.unlockghost_videoad_noad_ok, null);
			ad.setMessage(R.string.unlockghost_videoad_noad_msg);
			return ad.create();
		case 2:
			ad.setPositiveButton(R.string.buton_ok, null);
			ad.setMessage(R.string.unlockghost_videoad_noad_nointernet);
			return ad.create();
		default:
			return null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MoPub.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MoPub.onResume(this);
	}

	@Override
	public void onRewardedVideoClosed(String adUnitId) {
		// On close, the time is recorded in PrefsUtils and the next video is preloaded for another
		// unlock.
		PrefsUtils.saveLastTimeAdd(this);
		MoPubRewardedVideos.loadRewardedVideo(rewardedVideoId);
		updateVideoButton();
	}

	@Override
	public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
		// A completed video unlocks with purchases set to false.
		finishWithResult(false);
	}

	@Override
	public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
		updateVideoButton();
	}

	@Override
	public void onRewardedVideoLoadSuccess(String adUnitId) {
		updateVideoButton();
	}

	@Override
	public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
		updateVideoButton();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ghostID", ghostId);
	}

	@Override
	protected void onStop() {
		super.onStop();
		MoPub.onStop(this);
	}

	private void setPrizeLabel(String prize, long priceLong) {
		// Prices up to six characters are shown as given; longer ones use the micros amount, e.g.
		// 1990000 gives "1.99" in the default locale, unless it is Long.MIN_VALUE.
		if (prize != null && prize.length() <= 6) {
			prizeText.setText(prize);
		} else if (priceLong != Long.MIN_VALUE) {
			prizeText.setText(String.format("%.2f", priceLong / 1e6f));
		} else {
			prizeText.setText(prize);
		}
	}
}

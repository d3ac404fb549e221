/*
 * Decides from the default locale's country whether ad consent must be asked, and keeps the user's
 * yes or no under one preferences key. The static checks read that key from anywhere; the screen's
 * two buttons write it, then open the main menu with the extras this screen was started with.
 */
package com.torneto.addghost.gdpr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torneto.addghost.PrefsUtils;
import com.torneto.addghost.R;
import com.torneto.addghost.activities.MainMenuActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The ad-consent screen. The answer is kept in the app's preferences.
 */
public class GDPRCheckActivity extends Activity {

	/**
	 * The EU, the rest of the EEA and the UK.
	 */
	private static final Set<String> CONSENT_COUNTRIES = new HashSet<String>(Arrays.asList(
			"AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT",
			"LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB"));
	private static final String CONSENT_KEY = "GDPR_CONSENT";

	public static boolean isConsentRequired(Context context) {
		// Goes by the locale's country code, not by where the device is; the code is upper-cased
		// so that a lower-case code still matches the set.
		return CONSENT_COUNTRIES.contains(Locale.getDefault().getCountry().toUpperCase(Locale.ROOT));
	}

	public static boolean hasConsent(Context context) {
		// A stored no counts as no consent here, while canRequestAds below accepts either stored
		// answer.
		return !isConsentRequired(context) || PrefsUtils.getPrefs(context).getBoolean(CONSENT_KEY, false);
	}

	/**
	 * Ads may be requested once the user has answered, yes or no.
	 */
	public static boolean canRequestAds(Context context) {
		// contains only asks whether the key exists, so a stored false lets ads be requested just
		// as a stored true does.
		return !isConsentRequired(context) || PrefsUtils.getPrefs(context).contains(CONSENT_KEY);
	}

	public static void resetConsent(Context context) {
		// Without the key, canRequestAds is false again in the listed countries, so
		// LoadingActivity opens this screen on the next launch.
		PrefsUtils.getPrefs(context).edit().remove(CONSENT_KEY).commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gdpr_check);
	}

	public void onClickConsentYes(View v) {
		answer(true);
	}

	public void onClickConsentNo(View v) {
		answer(false);
	}

	private void answer(boolean consent) {
		// The answer is committed before the main menu starts, so the main menu's checks already
		// see it.
		PrefsUtils.getPrefs(this).edit().putBoolean(CONSENT_KEY, consent).commit();
		Intent intent = new Intent(this, MainMenuActivity.class);
		Bundle extras = getIntent().getExtras();
		if (extras != null) intent.putExtras(extras);
		startActivity(intent);
		finish();
	}
}

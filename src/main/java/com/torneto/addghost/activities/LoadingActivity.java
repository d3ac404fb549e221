package com.torneto.addghost.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torneto.addghost.gdpr.GDPRCheckActivity;

/**
 * The launcher activity. It opens the consent screen while consent must still be asked, else the
 * main menu, and hands on its intent's extras.
 */
public class LoadingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, GDPRCheckActivity.canRequestAds(this) ? MainMenuActivity.class : GDPRCheckActivity.class);
		Bundle extras = getIntent().getExtras();
		if (extras != null) intent.putExtras(extras);
		startActivity(intent);
		finish();
	}
}

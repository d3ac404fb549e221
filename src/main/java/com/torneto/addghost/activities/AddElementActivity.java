/*
 * Shows every entry of GhostTable.GHOSTS in a grid, with a lock icon on entries PrefsUtils does
 * not report as unlocked, and returns the chosen entry's index field to the caller as GHOST_ID.
 * Tapping an unlocked cell returns it at once. Tapping a locked cell starts UnlockGhostActivity
 * with request code 730, and a successful result there records the unlock and then returns the
 * entry. Unless the RUNFROMACTIVITY extra is true, the choice is also saved as the live wallpaper
 * index.
 */
package com.torneto.addghost.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.torneto.addghost.R;
import com.torneto.addghost.PrefsUtils;
import com.torneto.addghost.ghost.GhostTable;
import com.torneto.addghost.gdpr.GDPRCheckActivity;
import com.mopub.mobileads.MoPubRewardedVideos;

public class AddElementActivity extends Activity implements AdapterView.OnItemClickListener  {

	Context context;
	private GhostAdapter adapter;
	private boolean shouldSetWallpaper = true;

	/**
	 * Returns true as soon as any entry is not unlocked, and false for an empty table; onCreate
	 * uses it to decide whether preloading a rewarded video is worthwhile.
	 */
	private boolean hasLockedGhost() {
		for (int i = 0; i < GhostTable.GHOSTS.length; i++) {
			if (!PrefsUtils.isUnlocked(this, GhostTable.GHOSTS[i].index)) return true;
		}
		return false;
	}

	/**
	 * ghostId is a position in GHOSTS, not the entry's index field; onActivityResult reads it back
	 * and uses it the same way.
	 */
	private void openUnlock(int ghostId) {
		Intent i = new Intent(this, UnlockGhostActivity.class);
		i.putExtra("ghostID",  ghostId);
		startActivityForResult(i, 730);
	}

	public void backToEditor(View v) {
		// The caller gets RESULT_CANCELED with no GHOST_ID extra.
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for the unlock request is acted on; a cancelled unlock leaves
		// the grid open.
		if (requestCode == 730 && resultCode == RESULT_OK) {
			// Falls back to position 0 if the extra is missing.
			int ghostId = data.getIntExtra("ghostID", 0);
			// When "app.purchases" is true the unlock is not stored here; otherwise the unlock
			// prefix for the entry's index is saved before the entry is returned.
			if (!data.getBooleanExtra("app.purchases", false)) {
				PrefsUtils.setUnlockPrefix(this, GhostTable.GHOSTS[ghostId].index);
			}
			returnGhost(ghostId);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_element);
		this.context = this;

		Intent is = this.getIntent();
		Bundle extras;
		if((extras = is.getExtras()) != null) {
			// With no extras the default true is kept; RUNFROMACTIVITY true stops returnGhost from
			// writing the wallpaper index.
			shouldSetWallpaper = !(extras.getBoolean("RUNFROMACTIVITY"));
		}

		adapter = new GhostAdapter(this);
		GridView gridView = (GridView) findViewById(R.id.gridView_ghosts);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);

		String adUnitId = getResources().getString(R.string.mopub_rewarded_video);
		// The load starts only when ads may be requested, some entry is still locked, and no video
		// is already loaded for this ad unit.
		if (GDPRCheckActivity.canRequestAds(this) && hasLockedGhost() && !MoPubRewardedVideos.hasRewardedVideo(adUnitId)) MoPubRewardedVideos.loadRewardedVideo(adUnitId);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// A grid position is also a GHOSTS array position, because getCount returns the array
		// length.
		boolean locked = !PrefsUtils.isUnlocked(this, GhostTable.GHOSTS[position].index);
		if (locked) {
			openUnlock(position);
		} else {
			returnGhost(position);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
	}

	public void returnGhost(int index) {
		// Both the stored value and the returned extra are GHOSTS[index].index, not the position
		// passed in.
		if (shouldSetWallpaper) PrefsUtils.setWallpaperLiveIndex(context, GhostTable.GHOSTS[index].index);
		Intent resultIntent = new Intent();
    	resultIntent.putExtra("GHOST_ID", GhostTable.GHOSTS[index].index);
    	setResult(RESULT_OK, resultIntent);    	
    	finish();
	}

	private static class ViewHolder {
		public ImageView ghostImage;
		public ImageView lockedIcon;
	}

	private class GhostAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public GhostAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return GhostTable.GHOSTS.length;
		}

		@Override
		public Object getItem(int position) {
			return GhostTable.GHOSTS[position].imageResId;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// On reused views this new holder is replaced by the one in the tag, so only newly
			// inflated cells fill its fields.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.addghost_element, null);
				holder.ghostImage = (ImageView) convertView.findViewById(R.id.ghost_image_thb);
				holder.lockedIcon = (ImageView) convertView.findViewById(R.id.addGhost_locked);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.ghostImage.setImageResource(GhostTable.GHOSTS[position].imageResId);
			// The lock icon is recomputed on every bind, so recycled cells reflect the current
			// unlock state.
			holder.lockedIcon.setVisibility(PrefsUtils.isUnlocked(AddElementActivity.this, GhostTable.GHOSTS[position].index) ? View.GONE : View.VISIBLE);

			return convertView;
		}
		
	}

}

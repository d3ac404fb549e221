/*
 * Array adapter that shows each GhostListItem as a numbered row with its ghost's image, reusing
 * rows through a ViewHolder stored as the row tag.
 */
package com.torneto.addghost.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneto.addghost.R;

public class GhostListAdapter extends ArrayAdapter<GhostListItem> {


	public GhostListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

    static class ViewHolder {
        TextView label;
        ImageView image;
        View divider;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View row = convertView;
	    GhostListItem item = getItem(position);
	    // A recycled view without a tag cannot supply a holder, so it is replaced by a fresh
	    // inflation, and the holder caches the three child lookups.
	    if (convertView == null || convertView.getTag() == null) {
	        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        row = inflater.inflate(R.layout.listview_elements, null);
            ViewHolder holder = new ViewHolder();
            holder.label = (TextView)row.findViewById(R.id.listview_text);
	        holder.image = (ImageView) row.findViewById(R.id.listview_image);
	        holder.divider = row.findViewById(R.id.line);
	        row.setTag(holder);
	    }
	    if (item !=null){
	    	ViewHolder holder = (ViewHolder)row.getTag();
            // Labels are 1-based, so position 0 shows "1:", and the divider is hidden only on the
            // first row.
            holder.label.setText((position + 1) + ":");
	    	holder.image.setImageResource(item.ghost.imageResId);
	    	holder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE );
	    }
	    return row;
	}


}

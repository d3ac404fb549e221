/*
 * Holds one ghost's index, drawable resource id and alpha, which defaults to 155 when omitted.
 */
package com.torneto.addghost.ghost;

public class GhostItem {
	public int imageResId;
	public int index;
	public int alpha;
	
	public GhostItem(int aIndex, int aImageResId){
		this(aIndex, aImageResId, 155);
	}

	public GhostItem(int aIndex, int aImageResId, int aAlpha){
		index = aIndex;
		imageResId = aImageResId;
		alpha = aAlpha;
	}
	
}

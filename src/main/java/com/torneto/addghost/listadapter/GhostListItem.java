/*
 * Pairs an integer index with the GhostItem shown in a list row.
 */
package com.torneto.addghost.listadapter;

import com.torneto.addghost.ghost.GhostItem;

public class GhostListItem {
	
	public GhostItem ghost;
	public int index;

	public GhostListItem(int aIndex, GhostItem aGhostItem) {
		index=aIndex;
		ghost=aGhostItem;
	}

}

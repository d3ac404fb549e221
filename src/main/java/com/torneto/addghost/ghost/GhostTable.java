/*
 * Fixed catalogue of ghost images, each a GhostItem pairing an index with a drawable, plus two
 * linear lookups over it. findByImage matches on the drawable resource id and findByIndex on the
 * index. Both return the first matching entry and fall back to the element at position 0 when
 * nothing matches, so callers get a non-null item for any input. Array order, not index value,
 * decides the scan order and which entry serves as that fallback.
 */
package com.torneto.addghost.ghost;

import com.torneto.addghost.R;

public class GhostTable {
	
	/**
	 * Entries are not sorted by index: position 1 holds index 55 and position 6 holds index 1, so
	 * an index must never be used as an array position. Entries given no third argument get 155
	 * from the two-argument constructor, and those passing 255 override it. Reordering the array
	 * changes the fallback that both lookups return, which is whatever sits at position 0.
	 */
	public static final GhostItem[] GHOSTS =
			new GhostItem []{
						new GhostItem(0, R.drawable.ghost1	),
						new GhostItem(55, R.drawable.ghost55	),
						new GhostItem(56, R.drawable.ghost56	),
						new GhostItem(57, R.drawable.ghost57	),
						new GhostItem(54, R.drawable.ghost54	),
						new GhostItem(63, R.drawable.ghost63	),
						new GhostItem(1, R.drawable.ghost2			),
						new GhostItem(2, R.drawable.ghost3			),
						new GhostItem(3, R.drawable.ghost4			),
						new GhostItem(4, R.drawable.ghost5			),
						new GhostItem(5, R.drawable.ghost6			),
						new GhostItem(36, R.drawable.ghost36		),
						new GhostItem(7, R.drawable.ghost8			),
						new GhostItem(8, R.drawable.ghost9			),
						new GhostItem(9, R.drawable.ghost10		),
						new GhostItem(10, R.drawable.ghost11	),
						new GhostItem(12, R.drawable.ghost13	),
						new GhostItem(25, R.drawable.ghost26	),
						new GhostItem(26, R.drawable.ghost27	),
						new GhostItem(27, R.drawable.ghost28	),
						new GhostItem(28, R.drawable.ghost29	),
						new GhostItem(29, R.drawable.ghost30	),
						new GhostItem(68, R.drawable.ghost68	),
						new GhostItem(69, R.drawable.ghost69	),
						new GhostItem(30, R.drawable.ghost31	),
						new GhostItem(31, R.drawable.ghost32	),
						new GhostItem(32, R.drawable.ghost33	),
						new GhostItem(34, R.drawable.ghost34	),
						new GhostItem(35, R.drawable.ghost35	),
						new GhostItem(53, R.drawable.ghost53	),
						new GhostItem(37, R.drawable.ghost37	),
						new GhostItem(38, R.drawable.ghost38	),
						new GhostItem(39, R.drawable.ghost39	),
						new GhostItem(40, R.drawable.ghost40	),
						new GhostItem(41, R.drawable.ghost41	),
						new GhostItem(42, R.drawable.ghost42	),
						new GhostItem(44, R.drawable.ghost44	),
						new GhostItem(45, R.drawable.ghost45	),
						new GhostItem(46, R.drawable.ghost46	),
						new GhostItem(47, R.drawable.ghost47	),
						new GhostItem(48, R.drawable.ghost48	),
						new GhostItem(52, R.drawable.ghost52	),
						new GhostItem(58, R.drawable.ghost58	),
						new GhostItem(59, R.drawable.ghost59	),
						new GhostItem(60, R.drawable.ghost60	),
						new GhostItem(61, R.drawable.ghost61	),
						new GhostItem(62, R.drawable.ghost62	),
						new GhostItem(50, R.drawable.ghost50	, 255),
						new GhostItem(64, R.drawable.ghost64	, 255),
						new GhostItem(65, R.drawable.ghost65	, 255),
						new GhostItem(66, R.drawable.ghost66	, 255),
						new GhostItem(67, R.drawable.ghost67	, 255),
						new GhostItem(43, R.drawable.ghost43	, 255),
						new GhostItem(51, R.drawable.ghost51	, 255),
						new GhostItem(49, R.drawable.ghost49	, 255),
						new GhostItem(13, R.drawable.ghost14	),
						new GhostItem(14, R.drawable.ghost15	),
						new GhostItem(15, R.drawable.ghost16	),
						new GhostItem(16, R.drawable.ghost17	),
						new GhostItem(17, R.drawable.ghost18	),
						new GhostItem(18, R.drawable.ghost19	),
						new GhostItem(6, R.drawable.ghost7			),
						new GhostItem(11, R.drawable.ghost12	),
						new GhostItem(19, R.drawable.ghost20	),
						new GhostItem(20, R.drawable.ghost21	),
						new GhostItem(21, R.drawable.ghost22	),
						new GhostItem(22, R.drawable.ghost23	),
						new GhostItem(23, R.drawable.ghost24	),
			};

	/**
	 * Linear scan comparing imageResId. An id not in the table yields the entry at position 0
	 * rather than null, so a miss looks the same as a real match on that entry.
	 */
	public static GhostItem findByImage(int aImage) {
		for (int i=0; i < GHOSTS.length; i++){
			if (GHOSTS[i].imageResId == aImage) return GHOSTS[i];
		}
		return GHOSTS[0];
	}
	
	/**
	 * Same scan on index: findByIndex(1) compares positions 0 through 6 and returns the entry at
	 * position 6, while an absent index returns the entry at position 0.
	 */
	public static GhostItem findByIndex(int aIdx) {
		for (int i=0; i < GHOSTS.length; i++){
			if (GHOSTS[i].index == aIdx) return GHOSTS[i];
		}
		return GHOSTS[0];
	}
	

}

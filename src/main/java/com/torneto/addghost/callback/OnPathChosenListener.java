/*
 * Callback that hands a chosen path string to onPathChosen.
 */
package com.torneto.addghost.callback;

public interface OnPathChosenListener {
	public void onPathChosen(String path);
}

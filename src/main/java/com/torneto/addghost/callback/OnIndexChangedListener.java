/*
 * Callback that passes a new integer index to onIndexChanged.
 */
package com.torneto.addghost.callback;

public interface OnIndexChangedListener {
	void onIndexChanged(int index);
}

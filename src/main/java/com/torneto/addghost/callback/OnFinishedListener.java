/*
 * Callback with one argument-free method, onFinished, for signalling completion.
 */
package com.torneto.addghost.callback;

public interface OnFinishedListener {
	public void onFinished();
}

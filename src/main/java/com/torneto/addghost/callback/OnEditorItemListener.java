/*
 * Callback that receives a PhotoEditorView.Element through onItemSelected when one is selected.
 */
package com.torneto.addghost.callback;

import com.torneto.addghost.PhotoEditorView;

public interface OnEditorItemListener {
	public void onItemSelected(PhotoEditorView.Element element);
}

/*
 * Callback interface with one method, isAvailable, returning a boolean answer.
 */
package com.torneto.addghost.callback;

public interface Condition {

	boolean isAvailable();

}

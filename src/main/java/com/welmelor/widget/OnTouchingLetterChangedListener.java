/*
 * Single-method callback interface that hands its implementer one String.
 */
package com.welmelor.widget;

public interface OnTouchingLetterChangedListener {

	public void onTouchingLetterChanged(String s);
}

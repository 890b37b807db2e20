/*
 * Single-method callback through which a float reading, here compass heading, is pushed.
 */
package com.norbelix.mobile.lbs.location;

interface FloatCallback {
	void onValueChanged(float value);
}

/*
 * Wraps a radian angle into the range [0, 2π). The Java remainder keeps the sign of the input, so
 * a negative remainder gets 2π added.
 */
package com.norbelix.mobile.lbs.tracking;

/**
 * 角度算法相关
 */
public class AngleUtil {

	/**
	 * 将一个角度变成0到2π之间的一个角度，比如4π将变成0，-π将变成π
	 * 
	 * @param angleRadian 弧度值
	 * @return 在0-2π的角度值
	 */
	public static float normalizeAngle(float angleRadian) {
		float result = (float) (angleRadian % (Math.PI * 2));
		result = (float) ((result < 0) ? result + Math.PI * 2 : result);
		return result;
	}

}

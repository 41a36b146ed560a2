package com.jalvilia.rapiddeploy.utilities.bool;

public class BooleanUtils {

	/**
	 * @return true only for the text true, in any case; null is false
	 */
	public static boolean getSafeValue(String value) {
		return "true".equalsIgnoreCase(value);
	}
}

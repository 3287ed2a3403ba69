package com.dorratra.isengard.util.parameter;

/**
 * Checks of method parameters. Each check throws IllegalArgumentException, naming the parameter,
 * when the value is not allowed.
 */
public final class CheckParameter {
	private CheckParameter() {
	}

	/**
	 * @param name the name of the parameter, for the message
	 * @param value the value, which must not be null
	 */
	public static void notNull(String name, Object value) {
		if (value == null) {
			throw new IllegalArgumentException(name + " must not be null");
		}
	}

	/**
	 * @param value the value, which must be greater than 0
	 */
	public static void isPositive(String name, long value) {
		if (value <= 0) {
			throw new IllegalArgumentException(name + " must be positive: " + value);
		}
	}

	/**
	 * @param value the value, which must be 0 or greater
	 */
	public static void notNegative(String name, long value) {
		if (value < 0) {
			throw new IllegalArgumentException(name + " must not be negative: " + value);
		}
	}

	/**
	 * @param value the string, which must be neither null nor empty
	 */
	public static void notEmptyString(String name, String value) {
		notNull(name, value);
		if (value.length() == 0) {
			throw new IllegalArgumentException(name + " must not be empty");
		}
	}

	/**
	 * @param value the array, which must be neither null nor empty
	 */
	public static void notEmptyArray(String name, Object[] value) {
		notNull(name, value);
		if (value.length == 0) {
			throw new IllegalArgumentException(name + " must not be empty");
		}
	}
}

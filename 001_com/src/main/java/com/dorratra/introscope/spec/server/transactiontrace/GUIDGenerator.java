package com.dorratra.introscope.spec.server.transactiontrace;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Makes globally unique ids, such as the correlation ids of transactions that cross processes.
 * The randomness comes from a seeder: a java.util.Random subclass named by class name.
 */
public class GUIDGenerator {

	/**
	 * The seeder used when none is configured.
	 */
	public static final String kDefaultSeeder = "java.security.SecureRandom"; //$NON-NLS-1$

	private static final char[] kHexDigits = "0123456789ABCDEF".toCharArray(); //$NON-NLS-1$

	private static volatile GUIDGenerator sInstance;

	private final Random fRandom;

	private GUIDGenerator(Random random) {
		fRandom = random;
	}

	/**
	 * The generator with the default seeder, shared by all callers.
	 */
	public static GUIDGenerator getInstance() {
		GUIDGenerator instance = sInstance;
		if (instance == null) {
			synchronized (GUIDGenerator.class) {
				if (sInstance == null) {
					sInstance = new GUIDGenerator(new SecureRandom());
				}
				instance = sInstance;
			}
		}
		return instance;
	}

	/**
	 * A new generator whose seeder is an instance of the named class; the default seeder if that
	 * class cannot be made or is no java.util.Random.
	 */
	public static GUIDGenerator getInstance(String seederClassName) {
		Random random = null;
		if (seederClassName != null && !kDefaultSeeder.equals(seederClassName)) {
			try {
				Object seeder = Class.forName(seederClassName).getDeclaredConstructor().newInstance();
				if (seeder instanceof Random) {
					random = (Random) seeder;
				}
			} catch (Exception e) {
				// fall back to the default seeder
			}
		}
		return new GUIDGenerator(random == null ? new SecureRandom() : random);
	}

	/**
	 * A 128 bit id as 32 hex digits, e.g. "3F2504E04F8911D39A0C0305E82C3301": the fixed-size slot
	 * the gateway tracers keep it in and CorrelationService's high/low halves read it so.
	 */
	public String generateKey() {
		byte[] bytes = new byte[16];
		synchronized (fRandom) {
			fRandom.nextBytes(bytes);
		}
		StringBuilder result = new StringBuilder(32);
		for (int i = 0; i < bytes.length; i++) {
			result.append(kHexDigits[(bytes[i] >> 4) & 0xF]).append(kHexDigits[bytes[i] & 0xF]);
		}
		return result.toString();
	}

	/**
	 * A 64 bit id as 16 hex digits.
	 */
	public String generateShortKey() {
		long value;
		synchronized (fRandom) {
			value = fRandom.nextLong();
		}
		return toHex((int) (value >>> 32), 8) + toHex((int) value, 8);
	}

	/**
	 * The value in hex, left-padded with zeros to the given number of digits, e.g. toHex(26, 4)
	 * gives "001a". A value with more digits is not cut.
	 */
	public static String toHex(int value, int digits) {
		String hex = Integer.toHexString(value);
		StringBuilder result = new StringBuilder(digits);
		for (int i = hex.length(); i < digits; i++) {
			result.append('0');
		}
		return result.append(hex).toString();
	}
}

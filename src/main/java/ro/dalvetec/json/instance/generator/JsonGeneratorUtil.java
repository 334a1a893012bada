package ro.dalvetec.json.instance.generator;

import java.util.Random;

import com.mifmif.common.regex.Generex;

/**
 * Random values shared by the generators.
 */
public class JsonGeneratorUtil {

	/**
	 * The random number generator shared by all generators.
	 */
	public static final Random NUMBER_GENERATOR = new Random();

	/**
	 * The characters of random strings.
	 */
	private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/**
	 * The seed that makes pattern strings the same on every run when they are not random.
	 */
	private static final long FIXED_SEED = 0;

	/**
	 * Generates a random string of letters and digits.
	 * 
	 * @param length The length of the string.
	 * @return The generated string.
	 */
	public static String generateRandomString(int length) {
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			builder.append(ALPHANUMERIC.charAt(NUMBER_GENERATOR.nextInt(ALPHANUMERIC.length())));
		}
		return builder.toString();
	}

	/**
	 * Generates a string that matches a regular expression.
	 * 
	 * @param regex The regular expression.
	 * @param isRandom true for a random string, false for the same string on every run.
	 * @return The generated string, or null if the regular expression cannot be read.
	 */
	public static String randomPatternRegExp(String regex, boolean isRandom) {
		try {
			// A fixed seed rather than getFirstMatch, which overflows the stack on unbounded
			// patterns.
			return new Generex(regex, isRandom ? NUMBER_GENERATOR : new Random(FIXED_SEED)).random();
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}

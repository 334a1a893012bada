package ro.dalvetec.json.instance.generator.engine;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.everit.json.schema.Schema;
import org.everit.json.schema.StringSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.json.instance.generator.JsonGeneratorUtil;

/**
 * Generates string values, chosen by format, pattern or length limits according to the value
 * generation mode.
 */
public class StringGenerator {
	
	/**
	 * The instance generator object.
	 */
	private JsonGeneratorEngine generator;

	/**
	 * Number of values of an IP address group.
	 */
	private static final int IP_GROUP_VALUES = 256;
	
	/**
	 * Minimum length for random strings when no length is specified.
	 */
	static final int MIN_STRING_LENGTH = 1;
	
	/**
	 * Maximum length for random strings when no length is specified.
	 */
	static final int MAX_STRING_LENGTH = 20;
	
	/**
	 * Number of attempts to generate a random string matching a pattern.
	 */
	private static final int GENERATION_ATTEMPTS = 50;
	
	/**
	 * Maximum acceptable value for month.
	 */
	private static final int MAX_MONTHS_VALUE = 12;
	
	/**
	 * Maximum acceptable value for days.
	 */
	private static final int MAX_DAYS_VALUE = 30;
	
	/**
	 * Maximum acceptable value for hours.
	 */
	private static final int MAX_HOURS_VALUE = 24;
	
	/**
	 * Maximum acceptable value for minutes.
	 */
	private static final int MAX_MINUTES_VALUE = 60;
	
	/**
	 * Maximum acceptable value for seconds.
	 */
	private static final int MAX_SECONDS_VALUE = 60;
	
	/**
	 * Default value for year.
	 */
	private static final int DEFAULT_YEAR_VALUE = 2000;
	
	/**
	 * Number of years in a millennium, and the first year of random dates.
	 */
	private static final int MILLENNIUM = 1000;
	
	/**
	 * Default value for domain.
	 */
	private static final String EMAIL_DOMAIN = "@domain.com";
	
	/**
	 * True if the generated values from schemas are randomized.
	 */
	private final boolean isRandom;
	
	/**
	 * True if the generated values from schemas are using the default values.
	 */
	private final boolean isDefault;
	
	/**
	 * The logger object.
	 */
	private static final Logger logger = LoggerFactory.getLogger(StringGenerator.class.getName());

	/**
	 * Constructor.
	 * 
	 * @param generatorEngine the instance generator object.
	 */
	public StringGenerator(JsonGeneratorEngine generatorEngine) {
		generator = generatorEngine;
		// The mode names are compared case-sensitively. If neither matches, generateString returns
		// an empty string.
		isRandom = generator.getOptions().getPropValuesGeneration().equals("Random");
		isDefault = generator.getOptions().getPropValuesGeneration().equals("Default");
	}

	/**
	 * Generate string from the format
	 * 
	 * @param format The format part from schema.
	 * @return The generated value.
	 */
	private String getFormattedString(String format) {
		Random random = JsonGeneratorUtil.NUMBER_GENERATOR;
		String formatString = "";
		if (format.equals("email"))  {
			formatString = (isRandom ? JsonGeneratorUtil.generateRandomString(MAX_STRING_LENGTH).toLowerCase() : "example") + EMAIL_DOMAIN;
		} else if (format.equals("date-time") )  {
			LocalDateTime dateTime =  LocalDateTime.of(DEFAULT_YEAR_VALUE, 1, 1, 1, 1, 1);
			if(isRandom) {
				// The year falls in 1000..1999. February days are capped at 28 and other months at
				// 30, so every combination is a valid date. The catch keeps 2000-01-01T01:01:01.
				int year = random.nextInt(MILLENNIUM) + MILLENNIUM;
				int month = random.nextInt(MAX_MONTHS_VALUE) + 1;
				int dayOfMonth = month == 2 ? (random.nextInt(28)+ 1) : (random.nextInt(MAX_DAYS_VALUE) + 1);

				int hour = random.nextInt(MAX_HOURS_VALUE);
				int minute = random.nextInt(MAX_MINUTES_VALUE);
				// Seconds stay in 1..59 because toString drops the seconds field when it is zero,
				// so the output always reads HH:mm:ss.
				int second = random.nextInt(59) + 1;
				try {
					dateTime = LocalDateTime.of(year, month, dayOfMonth, hour, minute, second);
				} catch (DateTimeException e) {
					// use default instead of throwing 
				}
			} 
			formatString = dateTime.toString() + "Z";
		} else if (format.equals("date")) { 
			LocalDate date =  LocalDate.of(DEFAULT_YEAR_VALUE, 1, 1);
			if(isRandom) {
				int year = random.nextInt(MILLENNIUM) + MILLENNIUM;
				int month = random.nextInt(MAX_MONTHS_VALUE) + 1;
				int dayOfMonth = month == 2 ? (random.nextInt(28) + 1) : (random.nextInt(MAX_DAYS_VALUE) + 1);
				try {
					date = LocalDate.of(year, month, dayOfMonth);
				} catch (DateTimeException e) {
					// use default instead of throwing 
				}
			}
			formatString = date .toString();
		} else if (format.equals("time"))  {
			LocalTime time = LocalTime.of(1, 1, 1);
			if(isRandom) {
				time = LocalTime.of(
						random.nextInt(MAX_HOURS_VALUE), 
						random.nextInt(MAX_MINUTES_VALUE), 
						random.nextInt(59) + 1);
			}
			formatString = time.toString() + "Z";
		} else if (format.equals("hostname")) {
			formatString =  "www";
		} else if (format.equals("uri") || format.equals("uri-reference"))  {
			formatString = "http://example.com/resource?foo=bar#fragment";
		} else if (format.equals("ipv4")) {
			if(isRandom) {
				formatString = random.nextInt(IP_GROUP_VALUES) + "." 
						+ random.nextInt(IP_GROUP_VALUES) + '.' 
						+ random.nextInt(IP_GROUP_VALUES) + '.' 
						+ random.nextInt(IP_GROUP_VALUES); 
			} else {
				formatString = "0.0.0.0";
			}
		} else if (format.equals("ipv6")) {
			if (isRandom) {
				StringBuilder ipv6Format = new StringBuilder();
				// Eight groups joined by seven colons; each group is a decimal number from 0 to
				// 255.
				for (int i = 0; i < 8; i++) {
					ipv6Format.append(random.nextInt(IP_GROUP_VALUES));
					if (i <= 6) {
						ipv6Format.append(":");
					}
				}
				formatString = ipv6Format.toString();
			} else {
				formatString = "0:0:0:0:0:0:0:1";
			}
		} 

		return formatString;
	}

	/**
	 * Generate a string from the regular expression
	 * 
	 * @param pattern The pattern part from schema.
	 * @param minLength The minimum length of the string.
	 * @param maxLength The maximum length of the string.
	 * @return The generated string matching the regex.
	 */
	public String getPatternMatchingString(Pattern pattern, int minLength, int maxLength) {
	    String stringToMatch = "";
		String patternStr = pattern.toString();
		// normalize pattern according to string length
		if(patternStr.startsWith("^")) { // consider the size needed for ^
			// Each anchor widens both bounds by one, because the generated text may still contain
			// ^ or $, which are stripped below. For ^[a-z]+$ with 1..20, lengths 3..22 are
			// accepted.
			minLength ++;
			maxLength ++;
		}
		
		if(patternStr.endsWith("$")) { // consider the size needed for $
			minLength ++;
			maxLength ++;
		}
	    
	    String randomStr = "";
	    boolean validStringLength = false;
	    int attempts = 0;
		// Makes at most 50 tries. If none fits the bounds, the last result is kept anyway.
		while (!validStringLength && attempts++ < GENERATION_ATTEMPTS) {
			randomStr = JsonGeneratorUtil.randomPatternRegExp(pattern.toString(), isRandom);
			if (randomStr == null) {
				randomStr = "";
			} else {
				int length = randomStr.length();
				validStringLength = length >= minLength && length <= maxLength;
			}
			stringToMatch = randomStr;
		}
		// Warns only when the last try produced nothing.
		if (randomStr.equals("")) {
			logger.warn("The pattern may not be valid.");
		}
		
		// Callers wrap the result in double quotes without escaping it, so quotes and backslashes
		// are dropped here to keep the JSON well formed.
		stringToMatch = stringToMatch.replaceAll("\"", ""); 
		stringToMatch = stringToMatch.replaceAll("\\\\", ""); // remove back slash
		
		// removes ^ and/or $ that for some reason generated by pattern
		if(stringToMatch.startsWith("^")) {
			stringToMatch = stringToMatch.substring(1);
		}
		
		if(stringToMatch.endsWith("$")) {
			stringToMatch = stringToMatch.substring(0, stringToMatch.length() - 1);
		}

		return stringToMatch;
	}

	
	/**
	 * Generate string from a StringSchema
	 * 
	 * @param stringSchema The string schema.
	 * @return The generated string.
	 */
	public String generateFromStringSchema(StringSchema stringSchema) {
		ArrayList<Schema> schemaAsArray = new ArrayList<>();
		schemaAsArray.add(stringSchema);
		return generateFromStringSchemas(schemaAsArray);
	}
	
	/**
	 * Generate content form a string schema.
	 *  
	 * @param stringSchemas List of string schemas. If the JSON object string 
	 * schema contains allOf or anyOf sub-schemas, the generated value will 
	 * combine the content of all sub-schemas.
	 *  
	 * @return The generated content.
	 */
	String generateFromStringSchemas(List<Schema> stringSchemas) {
		// The first schema supplies the default value. The 1..20 bounds apply only when it sets
		// neither length.
		StringSchema firstSchema = ((StringSchema) stringSchemas.get(0));
		Integer minLength = firstSchema.getMinLength();
		Integer maxLength = firstSchema.getMaxLength();
		if (minLength == null && maxLength == null) {
			minLength = MIN_STRING_LENGTH; 

			maxLength = MAX_STRING_LENGTH;
		} 


		Object defaultValue = firstSchema.getUnprocessedProperties().get("default");
		String format = firstSchema.getFormatValidator().formatName();
		Pattern pattern = firstSchema.getPattern();

		if (stringSchemas.size() > 1) {
			for (int i = 1; i < stringSchemas.size(); i++) {
				StringSchema stringSchema = (StringSchema) stringSchemas.get(i);
				// A later limit applies where the earlier one is unset, and otherwise only narrows
				// the range: the larger minimum and the smaller maximum win. The format comes from
				// the last schema, the pattern from the last one that has one.
				if (stringSchema.getMinLength() != null && (minLength == null || stringSchema.getMinLength() > minLength)) {
					minLength = stringSchema.getMinLength();
				}

				if (stringSchema.getMaxLength() != null && (maxLength == null || stringSchema.getMaxLength() < maxLength)) {
					maxLength = stringSchema.getMaxLength();
				}

				format = stringSchema.getFormatValidator().formatName();
				if (stringSchema.getPattern() != null) {
					pattern = stringSchema.getPattern();
				}
			}
		}
		// The value is quoted but not escaped.
		return '\"' + generateString(minLength, maxLength, format, pattern, defaultValue) + '\"';
	}
	
	/**
	 * Returns a string generated according to the specified options.
	 * 
	 * @param minLength the minimum length of the returned {@code String}; must not be a negative number
	 * @param maxLength the maximum length of the returned {@code String}; must not be a negative number
	 * @return a String generated according to the specified options
	 */
	private String generateString(Integer minLength, Integer maxLength, String format, Pattern pattern, Object defaultValue) {
		String stringToGenerate = "";
		// The default is used verbatim only in Default mode.
		if (isDefault && defaultValue != null) {
			stringToGenerate = defaultValue.toString();
		} else if (isDefault || isRandom) {
			// "unnamed-format" means no format was given. A format takes precedence over a pattern
			// and over the length limits.
			if (!format.equals( "unnamed-format")) {
				stringToGenerate = getFormattedString(format);
			} else if (pattern != null) {
				stringToGenerate = getPatternMatchingString(pattern,
						minLength != null ? minLength : MIN_STRING_LENGTH,
						maxLength != null ? maxLength : MAX_STRING_LENGTH);
			} else if (isRandom) {
				if (minLength != null && maxLength != null) {
					// Uniform in [min, max]; for example, 3..5 gives nextInt(3) + 3. maxLength
					// must not be below minLength, or nextInt throws.
					int stringLength = JsonGeneratorUtil.NUMBER_GENERATOR.nextInt(maxLength - minLength + 1) + minLength;
					stringToGenerate = JsonGeneratorUtil.generateRandomString(stringLength);
				} else if (minLength != null) {
					// Yields lengths from min to min + 19.
					int stringLength = JsonGeneratorUtil.NUMBER_GENERATOR.nextInt(MAX_STRING_LENGTH) + minLength;
					stringToGenerate = JsonGeneratorUtil.generateRandomString(stringLength);
				} else {
					// Yields lengths from 0 to max - 1, so maxLength must be positive.
					int stringLength = JsonGeneratorUtil.NUMBER_GENERATOR.nextInt(maxLength);
					stringToGenerate = JsonGeneratorUtil.generateRandomString(stringLength);
				}
			} else {
				// In Default mode with no default, format or pattern, the enclosing property's
				// name becomes the value.
				stringToGenerate = generator.getLastProperty();
			}
		}

		return stringToGenerate;
	}
	
}

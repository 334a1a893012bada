package ro.dalvetec.json.instance.generator.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.everit.json.schema.Schema;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.jupiter.api.Test;

import ro.dalvetec.json.instance.generator.JsonGeneratorOptions;

/**
 * Tests of the instance generation, through {@link JsonGeneratorEngine#generate} on the schema
 * files under /schemas.
 */
class JsonGeneratorEngineTest {

	/**
	 * How many times a Random mode test generates, to meet more of the random values.
	 */
	private static final int RANDOM_RUNS = 20;

	/**
	 * Generates an instance from a schema file and parses the whole output.
	 * 
	 * @param schemaFile the schema file under /schemas.
	 * @param mode the value generation mode.
	 * @param options the words optional, additional and associate that turn those options on.
	 * @return the parsed value.
	 * @throws IOException if the schema cannot be read.
	 */
	private static Object generate(String schemaFile, String mode, String... options) throws IOException {
		Set<String> words = Set.of(options);
		JsonGeneratorOptions generatorOptions = new JsonGeneratorOptions(words.contains("optional"),
				words.contains("additional"), words.contains("associate"), mode);
		String output = new JsonGeneratorEngine(generatorOptions).generate(schemaURL(schemaFile));
		// Inside an array, anything after the value fails the parse.
		return new JSONArray("[" + output + "]").get(0);
	}

	/**
	 * @param schemaFile the schema file under /schemas.
	 * @return its URL.
	 */
	private static URL schemaURL(String schemaFile) {
		return JsonGeneratorEngineTest.class.getResource("/schemas/" + schemaFile);
	}

	/**
	 * The object members follow the options, the dependencies, the pattern properties and the
	 * property names schema, and the schema is declared on the outermost object only.
	 */
	@Test
	void objectMembers() throws IOException {
		Set<String> names = new HashSet<>(((JSONObject) generate("object.json", "Default")).keySet());
		assertTrue(names.removeIf(name -> name.matches("p[0-9]")), names.toString());
		assertEquals(Set.of("id", "dependent", "merged"), names);

		JSONObject all = (JSONObject) generate("object.json", "Default", "optional", "additional", "associate");
		assertTrue(all.keySet().containsAll(Set.of("optional", "inner", "additional_property")), all.toString());
		assertEquals(schemaURL("object.json").toString(), all.get("$schema"));
		assertFalse(all.getJSONObject("inner").has("$schema"));

		// additionalProperties is false there, so the option adds nothing.
		JSONObject named = (JSONObject) generate("property-names.json", "Default", "additional");
		String name = named.keys().next();
		assertEquals(1, named.length());
		assertTrue(name.matches("[a-z]{3}"), name);
		assertEquals(5, named.get(name));
	}

	/**
	 * Default mode strings: the default, the fixed value of each format, the same pattern match on
	 * every run, and otherwise the property's name.
	 */
	@Test
	void defaultModeStrings() throws IOException {
		JSONObject instance = (JSONObject) generate("strings.json", "Default", "optional");
		String code = (String) instance.remove("code");
		assertTrue(code.matches("[A-Z]{2}[0-9]+"), code);
		assertEquals(code, ((JSONObject) generate("strings.json", "Default", "optional")).get("code"));
		JSONObject expected = new JSONObject(Map.of("given", "given value", "email", "example@domain.com",
				"date", "2000-01-01", "date-time", "2000-01-01T01:01:01Z", "time", "01:01:01Z", "ipv4", "0.0.0.0",
				"ipv6", "0:0:0:0:0:0:0:1", "sized", "sized"));
		assertTrue(expected.similar(instance), instance.toString());
	}

	/**
	 * Random mode strings are valid against their formats, patterns and length limits.
	 */
	@Test
	void randomModeStrings() throws IOException {
		Schema schema;
		try (InputStream schemaStream = schemaURL("strings.json").openStream()) {
			schema = SchemaLoader.load(new JSONObject(new JSONTokener(schemaStream)));
		}
		for (int i = 0; i < RANDOM_RUNS; i++) {
			JSONObject instance = (JSONObject) generate("strings.json", "Random", "optional");
			assertEquals(9, instance.length());
			schema.validate(instance);
		}
	}

	/**
	 * allOf and anyOf string schemas give one value within all of them, also where each sets only
	 * one length limit.
	 */
	@Test
	void combinedStrings() throws IOException {
		for (int i = 0; i < RANDOM_RUNS; i++) {
			JSONObject instance = (JSONObject) generate("combined.json", "Random");
			int allLength = instance.getString("all").length();
			int anyLength = instance.getString("any").length();
			assertTrue(allLength >= 2 && allLength <= 5, instance.toString());
			assertTrue(anyLength >= 3 && anyLength <= 4, instance.toString());
		}
	}

	/**
	 * Numbers, booleans, null, arrays, enum, const and a reference to another file; defaults are
	 * used in Default mode only.
	 */
	@Test
	void otherTypes() throws IOException {
		JSONObject instance = (JSONObject) generate("types.json", "Default");
		JSONObject expected = new JSONObject("{\"number\":1.5,\"integer\":3,\"boolean\":false,\"null\":null,"
				+ "\"list\":[0,0],\"tuple\":[true,\"a\"],\"empty\":[],\"enum\":{\"k\":1},\"const\":\"c\","
				+ "\"ref\":{\"name\":\"name\"}}");
		assertTrue(expected.similar(instance), instance.toString());

		JSONObject random = (JSONObject) generate("types.json", "Random");
		assertEquals(0, random.get("number"));
		assertEquals(true, random.get("boolean"));
	}

	/**
	 * A pattern that Generex cannot read, an unknown mode and a missing schema file.
	 */
	@Test
	void errorPaths() throws IOException {
		PrintStream standardError = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			assertEquals("", generate("bad-pattern.json", "Default"));
		} finally {
			System.setErr(standardError);
		}
		assertTrue(captured.toString().contains("The pattern may not be valid."), captured.toString());

		assertEquals("", generate("bad-pattern.json", "random"));
		URL missing = new File("missing.json").toURI().toURL();
		JsonGeneratorOptions options = new JsonGeneratorOptions(false, false, false, "Default");
		assertThrows(IOException.class, () -> new JsonGeneratorEngine(options).generate(missing));
	}
}

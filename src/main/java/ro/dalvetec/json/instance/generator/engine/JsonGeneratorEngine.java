package ro.dalvetec.json.instance.generator.engine;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

import org.everit.json.schema.ArraySchema;
import org.everit.json.schema.BooleanSchema;
import org.everit.json.schema.CombinedSchema;
import org.everit.json.schema.ConstSchema;
import org.everit.json.schema.EnumSchema;
import org.everit.json.schema.NumberSchema;
import org.everit.json.schema.ObjectSchema;
import org.everit.json.schema.ReferenceSchema;
import org.everit.json.schema.Schema;
import org.everit.json.schema.StringSchema;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONObject;
import org.json.JSONTokener;

import ro.dalvetec.json.instance.generator.JsonGeneratorOptions;

/**
 * Generates a sample JSON instance from a JSON Schema, handing each schema to the generator of
 * its type.
 */
public class JsonGeneratorEngine {

	/**
	 * The generation options.
	 */
	private final JsonGeneratorOptions options;

	/**
	 * The name of the property being generated.
	 */
	private String lastProperty;

	/**
	 * The URL of the schema being generated from.
	 */
	private URL schemaURL;

	/**
	 * True once the schema declaration has been written in the current instance.
	 */
	private boolean schemaAssociated;

	/**
	 * Constructor.
	 * 
	 * @param options the generation options.
	 */
	public JsonGeneratorEngine(JsonGeneratorOptions options) {
		this.options = options;
	}

	/**
	 * Generates an instance from the schema at the given URL.
	 * 
	 * @param schemaURL The URL of the schema; relative references resolve against it.
	 * @return The generated JSON instance.
	 * @throws IOException if the schema cannot be read.
	 */
	public String generate(URL schemaURL) throws IOException {
		JSONObject schemaJson;
		try (InputStream schemaStream = schemaURL.openStream()) {
			schemaJson = new JSONObject(new JSONTokener(schemaStream));
		}
		Schema schema = SchemaLoader.builder().schemaJson(schemaJson).resolutionScope(schemaURL.toString())
				.build().load().build();
		this.schemaURL = schemaURL;
		schemaAssociated = false;
		lastProperty = null;
		return generateInstance(schema);
	}

	/**
	 * Generates the JSON text of one value of a schema.
	 * 
	 * @param schema The schema.
	 * @return The generated value.
	 */
	String generateInstance(Schema schema) {
		if (schema instanceof ObjectSchema) {
			return new ObjectGenerator(this).generateFromObjectSchema((ObjectSchema) schema, false);
		} else if (schema instanceof StringSchema) {
			return new StringGenerator(this).generateFromStringSchema((StringSchema) schema);
		} else if (schema instanceof CombinedSchema) {
			return generateFromCombinedSchema((CombinedSchema) schema);
		} else if (schema instanceof ReferenceSchema) {
			return generateInstance(((ReferenceSchema) schema).getReferredSchema());
		} else if (schema instanceof ArraySchema) {
			return generateFromArraySchema((ArraySchema) schema);
		} else if (schema instanceof NumberSchema) {
			Number minimum = ((NumberSchema) schema).getMinimum();
			return defaultValueOr(schema, minimum != null ? minimum : 0);
		} else if (schema instanceof BooleanSchema) {
			return defaultValueOr(schema, true);
		} else if (schema instanceof EnumSchema) {
			return JSONObject.valueToString(((EnumSchema) schema).getPossibleValuesAsList().get(0));
		} else if (schema instanceof ConstSchema) {
			return JSONObject.valueToString(((ConstSchema) schema).getPermittedValue());
		}
		return "null";
	}

	/**
	 * Generates a value from a combined schema: one string within all the subschemas when they
	 * are all string schemas of allOf or anyOf, otherwise the value of the first subschema.
	 * 
	 * @param combinedSchema The combined schema.
	 * @return The generated value.
	 */
	private String generateFromCombinedSchema(CombinedSchema combinedSchema) {
		List<Schema> subschemas = new ArrayList<>();
		addFlattenedSubschemas(combinedSchema, subschemas);
		boolean isAllOrAny = combinedSchema.getCriterion() == CombinedSchema.ALL_CRITERION
				|| combinedSchema.getCriterion() == CombinedSchema.ANY_CRITERION;
		if (isAllOrAny && subschemas.stream().allMatch(StringSchema.class::isInstance)) {
			return new StringGenerator(this).generateFromStringSchemas(subschemas);
		}
		return generateInstance(combinedSchema.getSubschemas().iterator().next());
	}

	/**
	 * Adds the subschemas of a combined schema to a list, those of nested combined schemas in
	 * their place.
	 * 
	 * @param combinedSchema The combined schema.
	 * @param subschemas The list to add to.
	 */
	private void addFlattenedSubschemas(CombinedSchema combinedSchema, List<Schema> subschemas) {
		for (Schema subschema : combinedSchema.getSubschemas()) {
			if (subschema instanceof CombinedSchema) {
				addFlattenedSubschemas((CombinedSchema) subschema, subschemas);
			} else {
				subschemas.add(subschema);
			}
		}
	}

	/**
	 * Generates an array: minItems items (one when unset) of the items schema, or one item per
	 * tuple schema, or no item.
	 * 
	 * @param arraySchema The array schema.
	 * @return The generated array.
	 */
	private String generateFromArraySchema(ArraySchema arraySchema) {
		List<Schema> itemSchemas = new ArrayList<>();
		if (arraySchema.getAllItemSchema() != null) {
			Integer minItems = arraySchema.getMinItems();
			itemSchemas.addAll(Collections.nCopies(minItems != null ? minItems : 1, arraySchema.getAllItemSchema()));
		} else if (arraySchema.getItemSchemas() != null) {
			itemSchemas.addAll(arraySchema.getItemSchemas());
		}
		StringJoiner arrayJoiner = new StringJoiner(",", "[", "]");
		for (Schema itemSchema : itemSchemas) {
			arrayJoiner.add(generateInstance(itemSchema));
		}
		return arrayJoiner.toString();
	}

	/**
	 * Writes the schema's "default" value in Default mode when it has one, otherwise the given
	 * value.
	 * 
	 * @param schema The schema.
	 * @param value The value to use without a default.
	 * @return The value as JSON.
	 */
	private String defaultValueOr(Schema schema, Object value) {
		Object defaultValue = schema.getUnprocessedProperties().get("default");
		boolean useDefault = options.getPropValuesGeneration().equals("Default") && defaultValue != null;
		return JSONObject.valueToString(useDefault ? defaultValue : value);
	}

	/**
	 * @return the generation options.
	 */
	public JsonGeneratorOptions getOptions() {
		return options;
	}

	/**
	 * @return the name of the property being generated.
	 */
	public String getLastProperty() {
		return lastProperty;
	}

	/**
	 * @param lastProperty the name of the property being generated.
	 */
	public void setLastProperty(String lastProperty) {
		this.lastProperty = lastProperty;
	}

	/**
	 * @return true if the schema declaration has been written in the current instance.
	 */
	public boolean isSchemaAssociated() {
		return schemaAssociated;
	}

	/**
	 * Returns the member that declares the schema, and marks it written so that nested objects
	 * leave it out.
	 * 
	 * @return the member "$schema" with the schema's URL.
	 */
	public String getSchemaDeclaration() {
		schemaAssociated = true;
		return "\"$schema\":\"" + schemaURL + "\"";
	}
}

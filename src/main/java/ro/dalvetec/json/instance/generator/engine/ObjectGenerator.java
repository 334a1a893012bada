package ro.dalvetec.json.instance.generator.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

import org.everit.json.schema.ObjectSchema;
import org.everit.json.schema.Schema;

import ro.dalvetec.json.instance.generator.JsonGeneratorOptions;

/**
 * Generator of Object schema values.
 */
public class ObjectGenerator {

	/**
	 * The instance generator object.
	 */
	private JsonGeneratorEngine generator;
	
	/**
	 * Constructor.
	 * 
	 * @param generatorEngine the instance generator object.
	 */
	public ObjectGenerator(JsonGeneratorEngine generatorEngine) {
		generator = generatorEngine;
	}
	
	/**
	 * Generate instance form Object schema.
	 *  
	 * @param objectSchema The object schema.
	 * @param isSchemaDependency if the schema is a schema dependency.
	 * @return  The generated content.
	 */
	String generateFromObjectSchema(ObjectSchema objectSchema, boolean isSchemaDependency) {
		// When isSchemaDependency is true, no braces are written, so the members can be spliced
		// straight into the enclosing object's builder.
		StringBuilder objectBuilder = new StringBuilder();
		JsonGeneratorOptions options = generator.getOptions();
		
		if (!isSchemaDependency) {
			objectBuilder.append("{");
			
			// The schema declaration becomes the first member. Like every member, it ends with a
			// comma that the final trim removes if nothing follows.
			if (options.isAssociateSchema() && !generator.isSchemaAssociated()) {
				objectBuilder.append(generator.getSchemaDeclaration()).append(',');
			}
		}

		// Collects the dependent names from every property dependency (the map values, not the
		// keys). Duplicates are harmless because the list is only searched with contains.
		List<String> propDependencies = new ArrayList<>();
		for (Map.Entry<String, Set<String>> dependency : objectSchema.getPropertyDependencies().entrySet()) {
			propDependencies.addAll(dependency.getValue());
		}


		// A property-name schema replaces the declared properties, which are then not generated at
		// all.
		if (objectSchema.getPropertyNameSchema() != null) {
			Object defaultValue =  objectSchema.getUnprocessedProperties().get("default");
			generateFromPropertyNameSchema(objectBuilder, objectSchema.getPropertyNameSchema(), defaultValue);
		} else {
			generateFromPropertySchemas(objectBuilder, objectSchema, propDependencies);
		}

		if (!objectSchema.getPatternProperties().isEmpty()) {
			// Generate one property for each pattern property
			for (Entry<Pattern, Schema> patternProperty : objectSchema.getPatternProperties().entrySet()) {
				// Each pattern property gets one name of 1 to 20 characters matching its pattern.
				String propertyName = new StringGenerator(generator).getPatternMatchingString(patternProperty.getKey(), StringGenerator.MIN_STRING_LENGTH, StringGenerator.MAX_STRING_LENGTH);
				generateFromPropertySchema(objectBuilder, propertyName, patternProperty.getValue());
			}
		}
		
		// Generate from schema dependency
		for (Entry<String, Schema> schemaDep : objectSchema.getSchemaDependencies().entrySet()) {
			generateFromSchemaDependency(objectBuilder, schemaDep.getValue());
		}
		
		// Generate from schema of additional properties
		if (objectSchema.permitsAdditionalProperties() && options.isGenerateAdditionalProps() && objectSchema.getSchemaOfAdditionalProperties() != null) {
			generateFromSchemaOfAdditionalProps(objectBuilder, objectSchema.getSchemaOfAdditionalProperties());
		}


		// Every member appends a trailing comma, so only the last one is removed. An empty object
		// ends in '{' and becomes "{}"; empty dependency content stays "".
		if(objectBuilder.length() > 0 && objectBuilder.charAt(objectBuilder.length()-1) == ',') {
			objectBuilder.setLength(objectBuilder.length() - 1);
		}

		if (!isSchemaDependency) {
			objectBuilder.append("}"); 
		}
		
		return objectBuilder.toString();
	}
	
	
	/**
	 * Generates object content when the schema is defined only using a property schema
	 * 
	 * @param objectBuilder The content of the object generated.
	 * @param propertyNameSchema The schema used for the property names.
	 * @param defaultValue The default value defined in the schema.
	 */
	private void generateFromPropertyNameSchema(StringBuilder objectBuilder, Schema propertyNameSchema, Object defaultValue) {
		objectBuilder.append(generator.generateInstance(propertyNameSchema));
		// The default value is appended as is, unquoted. Without one, the quoted literal "value"
		// is used.
		objectBuilder.append(":").append(defaultValue != null ? defaultValue : "\"value\"").append(',');
	}

	
	/**
	 * Generates properties form the object schema.
	 * 
	 * @param objectBuilder The content of the object generated.
	 * @param objectSchema The current schema.
	 * @param propDependencies Properties which are dependencies.
	 */
	private void generateFromPropertySchemas(StringBuilder objectBuilder, ObjectSchema objectSchema, List<String> propDependencies) {
		
		Map<String, Schema> propertySchemas = objectSchema.getPropertySchemas();

		if (propertySchemas != null) {
			if (generator.getOptions().isGenerateOptionalProps()) {
				for (Entry<String, Schema> entry : propertySchemas.entrySet()) {
					generateFromPropertySchema(objectBuilder, entry.getKey(), entry.getValue());
				}
			} else {
				for (Entry<String, Schema> entry : propertySchemas.entrySet()) {
					// Generate only required and dependent properties
					if (objectSchema.getRequiredProperties().contains(entry.getKey()) || propDependencies.contains(entry.getKey())) {
						generateFromPropertySchema(objectBuilder, entry.getKey(), entry.getValue());
					}
				}
			}
		}
	}


	
	/**
	 * Generates property value from the property schema
	 * 
	 * @param objectBuilder The content of the generated object.
	 * @param propertyName The property name.
	 * @param schema The property schema.
	 */
	private void generateFromPropertySchema(StringBuilder objectBuilder, String propertyName, Schema schema) {
		// Must run before generateInstance, because a nested string in Default mode may use this
		// name as its value.
		generator.setLastProperty(propertyName);
		objectBuilder.append("\"").append(propertyName).append("\"").append(":");
		objectBuilder.append(generator.generateInstance(schema)).append(",");
		
	}

	
	/**
	 * Generate content from a schema dependency
	 * 
	 * @param objectBuilder The content of the object generated.
	 * @param schema The dependency schema.
	 */
	private void generateFromSchemaDependency(StringBuilder objectBuilder, Schema schema) {
		if (schema instanceof ObjectSchema) {
			String dependencyContent = generateFromObjectSchema((ObjectSchema) schema, true);
			// Skipping empty content avoids emitting a lone comma.
			if (!dependencyContent.isEmpty()) {
				objectBuilder.append(dependencyContent).append(",");
			}
		}
	}
	
	
	/**
	 * Generate content form the schema of the additional properties
	 * 
	 * @param objectBuilder The content of the object generated.
	 * @param schemaOfAdditionalProps The schema of the additional properties.
	 */
	private void generateFromSchemaOfAdditionalProps(StringBuilder objectBuilder, Schema schemaOfAdditionalProps) {
		// Emits a single member with a fixed name.
		objectBuilder.append("\"additional_property\"").append(":");
		objectBuilder.append(generator.generateInstance(schemaOfAdditionalProps));
	}

}

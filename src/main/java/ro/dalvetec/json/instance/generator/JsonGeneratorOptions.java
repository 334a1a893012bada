package ro.dalvetec.json.instance.generator;

/**
 * Options that control what the generated JSON instance contains.
 */
public class JsonGeneratorOptions {

	/**
	 * True if the optional properties are generated too, not only the required ones.
	 */
	private final boolean generateOptionalProps;

	/**
	 * True if an additional property is generated where the schema permits one.
	 */
	private final boolean generateAdditionalProps;

	/**
	 * True if the outermost object declares the schema it was generated from.
	 */
	private final boolean associateSchema;

	/**
	 * The value generation mode: "Default" or "Random".
	 */
	private final String propValuesGeneration;

	/**
	 * Constructor.
	 * 
	 * @param generateOptionalProps true to generate the optional properties too.
	 * @param generateAdditionalProps true to generate an additional property where permitted.
	 * @param associateSchema true to declare the schema in the outermost object.
	 * @param propValuesGeneration the value generation mode: "Default" or "Random".
	 */
	public JsonGeneratorOptions(boolean generateOptionalProps, boolean generateAdditionalProps,
			boolean associateSchema, String propValuesGeneration) {
		this.generateOptionalProps = generateOptionalProps;
		this.generateAdditionalProps = generateAdditionalProps;
		this.associateSchema = associateSchema;
		this.propValuesGeneration = propValuesGeneration;
	}

	/**
	 * @return true if the optional properties are generated too.
	 */
	public boolean isGenerateOptionalProps() {
		return generateOptionalProps;
	}

	/**
	 * @return true if an additional property is generated where the schema permits one.
	 */
	public boolean isGenerateAdditionalProps() {
		return generateAdditionalProps;
	}

	/**
	 * @return true if the outermost object declares its schema.
	 */
	public boolean isAssociateSchema() {
		return associateSchema;
	}

	/**
	 * @return the value generation mode.
	 */
	public String getPropValuesGeneration() {
		return propValuesGeneration;
	}
}

import java.io.File;
import java.util.Arrays;
import java.util.List;

import ro.dalvetec.json.instance.generator.JsonGeneratorOptions;
import ro.dalvetec.json.instance.generator.engine.JsonGeneratorEngine;

/**
 * Prints a sample JSON instance of a schema file. Arguments: the schema file, the mode ("Default"
 * or "Random"), and any of the words optional, additional and associate to turn those options on.
 */
public class GenerateInstance {

	/**
	 * Runs the example.
	 * 
	 * @param args the schema file, the mode and the options.
	 * @throws Exception if the schema cannot be read.
	 */
	public static void main(String[] args) throws Exception {
		List<String> words = Arrays.asList(args);
		JsonGeneratorOptions options = new JsonGeneratorOptions(words.contains("optional"),
				words.contains("additional"), words.contains("associate"), args[1]);
		System.out.println(new JsonGeneratorEngine(options).generate(new File(args[0]).toURI().toURL()));
	}
}

package obvaro.jst.examples;

import java.io.File;
import java.io.FileInputStream;

import obvaro.jst.JstParser;
import obvaro.jst.PolyProperties;

/**
  * Example program that demonstrates use of the {@link JstParser} class.
  */
public class ApiExample
{
	/**
	  *  Main entry point: use system properties <code>propfile</code> and
	  *  <code>template</code> to supply parameters.
	  *
	  *  It copies the designated template file to standard output,
	  *  performing JST operations on it.
	  */
	public static void main(String args[])
	{
		String propsName = System.getProperty("propfile");
		String plateName = System.getProperty("template");
		// Both properties are required; if either is missing, the program exits with status 1
		// before opening any file.
		if (propsName == null || plateName == null)
			{
			System.err.println("Usage: java -Dpropfile=(properties-file)" + " -Dtemplate=(template-file) obvaro.jst.examples.ApiExample");
			System.exit(1);
			}
		try{
			PolyProperties	props = new PolyProperties();
			FileInputStream	propsIn = new FileInputStream(propsName);
			props.load(propsIn);
			propsIn.close();
			JstParser jst = new JstParser(".", props);
			System.out.println(jst.parseTokens(new File(plateName)));
			}
		catch (Exception cant)
			{
			cant.printStackTrace(System.err);
			// Status 2 marks a failure while loading or parsing, kept apart from the usage error's
			// status 1.
			System.exit(2);
			}
	}
}

/*
 * Checks how CommandLineParser.parse reads option values, which jars it adds to the thread's
 * context class loader, and which --D pairs become system properties.
 */
package com.ralrito.tools.testng;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * Rules of the options that the parser reads.
 */
public class CommandLineParserTest {
	
	@Test
	public void optionForms() {
		// A value joined with '=' is split only at the first '=', so "x=y.xml" survives, while a
		// value given as a separate argument is taken whole, as "b=c.xml" is.
		CommandLineParser parser = CommandLineParser.parse(new String[] { "--suite-xml=a.xml", "--suite-xml", "b=c.xml",
				"--output-dir", "first", "--output-dir=last", "--log-file=x=y.xml", "stray" });
		
		Assert.assertEquals(parser.getSuiteXmls(), Arrays.asList("a.xml", "b=c.xml"));
		// Repeated --suite-xml values accumulate in order, but for --output-dir the last one wins.
		Assert.assertEquals(parser.getOutputDir(), "last");
		Assert.assertEquals(parser.getLogFile(), "x=y.xml");
		Assert.assertTrue(parser.getErrors().isEmpty());
	}
	
	@Test
	public void jarsAreAddedToContextClassLoader() throws Exception {
		File deps = new File("target/loader-deps");
		new File(deps, "sub").mkdirs();
		// Only a.jar should be picked up: the dot-prefixed jar, the non-jar file and the jar in a
		// subfolder are all expected to be left out, and the test jar comes first although it is
		// never created.
		for (String name : new String[] { "a.jar", ".hidden.jar", "notes.txt", "sub/b.jar" }) {
			new File(deps, name).createNewFile();
		}
		
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		try {
			CommandLineParser.parse(new String[] { "--test-jar", "target/t.jar", "--dependency=target/loader-deps" });
			URLClassLoader loader = (URLClassLoader) Thread.currentThread().getContextClassLoader();
			
			Assert.assertSame(loader.getParent(), previous);
			Assert.assertEquals(Arrays.asList(loader.getURLs()), Arrays.asList(
					new File("target/t.jar").getAbsoluteFile().toURI().toURL(),
					new File(deps, "a.jar").getAbsoluteFile().toURI().toURL()));
		} finally {
			// Restoring the previous loader keeps the replaced one from leaking into later tests
			// on this thread.
			Thread.currentThread().setContextClassLoader(previous);
		}
	}
	
	@Test
	public void malformedPropertyIsSkipped() {
		for (String name : new String[] { "Broken", "Greeting", "Key", "Empty" }) {
			System.clearProperty(name);
		}
		// Only "Greeting=hello" should be set: a pair without '=', one with a second '=' and one
		// with an empty value are all expected to be skipped.
		CommandLineParser.parse(new String[] { "--D", "Broken", "--D=Key=a=b", "--D", "Empty=", "--D", "Greeting=hello" });
		
		Assert.assertEquals(System.getProperty("Greeting"), "hello");
		Assert.assertNull(System.getProperty("Broken"));
		Assert.assertNull(System.getProperty("Key"));
		Assert.assertNull(System.getProperty("Empty"));
	}
}

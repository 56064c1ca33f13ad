/*
 * Runs the sample suite through Program.main with different options and checks the files and
 * console output it leaves. Each test deletes the report it expects before running, so a file left
 * by an earlier run cannot make a check pass.
 */
package com.ralrito.tools.testng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * Runs the sample suite through the program's start.
 */
public class ProgramTest {
	
	private static final String SUITE = "src/test/resources/sample-suite.xml";
	
	private static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}
	
	@Test
	public void runWritesLogAndTestNGResults() throws IOException {
		new File("target/run-logs/results.xml").delete();
		// With Greeting set to hello both property checks in SampleChecks pass, so all three tests
		// succeed and each appears as a self-closing testcase element.
		Program.main(new String[] { "--suite-xml", SUITE, "--D", "Greeting=hello",
				"--output-dir=target/run-output", "--log-file", "target/run-logs/results.xml" });
		
		String log = read("target/run-logs/results.xml");
		Assert.assertTrue(log.contains("<testsuite tests=\"3\" failures=\"0\" skipped=\"0\">"), log);
		for (String name : new String[] { "adds", "greets", "repeatsGreeting" }) {
			Assert.assertTrue(log.contains("classname=\"com.ralrito.tools.testng.SampleChecks\" name=\"" + name + "\"/>"), log);
		}
		Assert.assertTrue(new File("target/run-output/testng-results.xml").isFile());
	}
	
	@Test
	public void reportListsFailureAndSkip() throws IOException {
		// Without Greeting, greets fails on a null value and repeatsGreeting, which depends on it,
		// is skipped, giving 3 tests, 1 failure and 1 skip.
		System.clearProperty("Greeting");
		new File("target/fail-results.xml").delete();
		Program.main(new String[] { "--suite-xml=" + SUITE, "--output-dir=target/fail-output",
				"--log-file=target/fail-results.xml" });
		
		String log = read("target/fail-results.xml");
		Assert.assertTrue(log.contains("<testsuite tests=\"3\" failures=\"1\" skipped=\"1\">"), log);
		Assert.assertTrue(log.contains("<failure type=\"java.lang.AssertionError\""), log);
		// The assertion message holds angle brackets, which the report escapes as entities.
		Assert.assertTrue(log.contains("Greeting &lt;property&gt; expected [hello] but found [null]"), log);
		// The (?s) flag lets .* span the line breaks around the nested skipped element.
		Assert.assertTrue(log.matches("(?s).*name=\"repeatsGreeting\">\\s*<skipped/>.*"), log);
	}
	
	@Test
	public void helpAndEmptyLogFileWriteNoReport() {
		new File("target/help-results.xml").delete();
		new File("target/empty-results.xml").delete();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			// With --help, usage goes to standard output and no report is written even though a
			// log file is named.
			Program.main(new String[] { "--suite-xml", SUITE, "--log-file", "target/help-results.xml", "--help" });
		} finally {
			System.setOut(out);
		}
		Assert.assertTrue(printed.toString().contains("Usage: java -cp [ClassPath] -jar testng-runner.jar"));
		Assert.assertFalse(new File("target/help-results.xml").exists());
		
		// The later empty --log-file= overrides the earlier value, so TestNG still writes its
		// results but the tool writes no log.
		Program.main(new String[] { "--suite-xml", SUITE, "--output-dir", "target/empty-output",
				"--log-file", "target/empty-results.xml", "--log-file=" });
		Assert.assertTrue(new File("target/empty-output/testng-results.xml").isFile());
		Assert.assertFalse(new File("target/empty-results.xml").exists());
	}
	
	@Test
	public void optionErrorsArePrintedAndNothingRuns() {
		new File("target/error-results.xml").delete();
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed));
		try {
			// A misspelled option and a trailing --log-file without a value are both reported on
			// standard error, and the report named by the earlier --log-file is not written.
			Program.main(new String[] { "--suite-xml", SUITE, "--ouput-dir", "out", "--log-file=target/error-results.xml",
					"--log-file" });
		} finally {
			System.setErr(err);
		}
		Assert.assertTrue(printed.toString().contains("Unknown option: --ouput-dir"), printed.toString());
		Assert.assertTrue(printed.toString().contains("--log-file value not specified"), printed.toString());
		Assert.assertFalse(new File("target/error-results.xml").exists());
	}
}

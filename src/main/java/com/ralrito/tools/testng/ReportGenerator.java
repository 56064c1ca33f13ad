package com.ralrito.tools.testng;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.testng.ITestListener;
import org.testng.ITestResult;
import org.testng.reporters.XMLStringBuffer;

/**
 * TestNG listener that collects the result of each test method and writes them to the report
 * file in Xml format when it is closed.
 */
class ReportGenerator implements ITestListener {
	
	/**
	 * Constructor.
	 * @param config Report folder and file name.
	 */
	public ReportGenerator(TestNGReportConfig config) {
		mConfig = config;
		// Test methods may run in parallel, so results can be added from several threads.
		mResults = Collections.synchronizedList(new ArrayList<ITestResult>());
	}
	
	@Override
	public void onTestSuccess(ITestResult result) {
		mResults.add(result);
	}
	
	@Override
	public void onTestFailure(ITestResult result) {
		mResults.add(result);
	}
	
	@Override
	public void onTestSkipped(ITestResult result) {
		mResults.add(result);
	}
	
	/**
	 * Writes the collected results to the report file, creating its folder when it is missing.
	 * A failed write is rethrown unchecked.
	 */
	public void close() {
		// Passes only add to the total, so three results with one FAILURE and one SKIP give
		// tests="3" failures="1" skipped="1".
		int failures = 0;
		int skipped = 0;
		for (ITestResult result : mResults) {
			if (result.getStatus() == ITestResult.FAILURE) {
				failures++;
			} else if (result.getStatus() == ITestResult.SKIP) {
				skipped++;
			}
		}
		
		XMLStringBuffer xml = new XMLStringBuffer();
		xml.push("testsuite", "tests", String.valueOf(mResults.size()), "failures", String.valueOf(failures),
				"skipped", String.valueOf(skipped));
		for (ITestResult result : mResults) {
			String className = result.getTestClass().getName();
			// A passed test is written as a self-closing testcase element, which ProgramTest
			// matches by its trailing "/>".
			if (result.getStatus() == ITestResult.SUCCESS) {
				xml.addEmptyElement("testcase", "classname", className, "name", result.getName());
				continue;
			}
			
			// Failed and skipped tests get an open testcase element so that a child element can be
			// nested inside it.
			xml.push("testcase", "classname", className, "name", result.getName());
			if (result.getStatus() == ITestResult.FAILURE) {
				Throwable error = result.getThrowable();
				Properties attributes = new Properties();
				attributes.setProperty("type", error.getClass().getName());
				// When the throwable has no message, the message attribute is left out rather than
				// written empty.
				if (error.getMessage() != null) {
					attributes.setProperty("message", error.getMessage());
				}
				
				xml.addEmptyElement("failure", attributes);
			} else {
				xml.addEmptyElement("skipped");
			}
			
			xml.pop("testcase");
		}
		
		xml.pop("testsuite");
		
		try {
			Path dir = Paths.get(mConfig.getReportDir());
			// Does nothing when the folder already exists and also creates any missing parent
			// folders.
			Files.createDirectories(dir);
			Files.write(dir.resolve(mConfig.getReportFile()), xml.toXML().getBytes(StandardCharsets.UTF_8));
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}
	
	protected final TestNGReportConfig mConfig;
	protected final List<ITestResult> mResults;
}

package com.ralrito.tools.testng;

import java.io.File;

import org.testng.TestNG;

public class Program {
	public static void main(String[] args) {
		ReportGenerator reportGenerator = null;
		try {
			// Parsing has already changed the context class loader and system properties before
			// help mode is checked.
			CommandLineParser parser = CommandLineParser.parse(args);
			if (parser.isHelpMode()) {
				parser.printHelp();
				return;
			}
			
			// Unknown options and options without a value are reported, and no test is run.
			if (!parser.getErrors().isEmpty()) {
				for (Throwable error : parser.getErrors()) {
					System.err.println(error.getMessage());
				}
				return;
			}
			
			TestNG runner = new TestNG();
			
			// Set the output folder for generating the test results.
			// If this is not set, the default folder would be 'test-output'.
			if (parser.getOutputDir() != null) {
				runner.setOutputDirectory(parser.getOutputDir());
			}
			
			// If log file is specified, register for a report generator. The test results would be
			// written to the log file.
			String logFile = parser.getLogFile();
			// An empty log file value, as from "--log-file=", means no report is written.
			if ((logFile != null) && !logFile.isEmpty()) {
				TestNGReportConfig reportConfig = new TestNGReportConfig();
				File file = new File(logFile);
				if (!file.isAbsolute()) {
					// Relative log paths are resolved against the working directory. The parent
					// directory and file name are passed to the report config separately.
					file = new File(new File(".").getAbsolutePath(), logFile);
				}
				
				reportConfig.setReportDir(file.getParent());	
				reportConfig.setReportFile(file.getName());
				reportGenerator = new ReportGenerator(reportConfig);
				runner.addListener(reportGenerator);
			}
			
			// Starts the test.
			runner.setTestSuites(parser.getSuiteXmls());
			runner.run();
			
		} catch (Exception e) {
			e.printStackTrace();
			// The exception is printed and rethrown, so the process still ends with an error. The
			// finally block closes the report generator on both success and failure.
			throw e;
	        
		} finally {
			if (reportGenerator != null) {
				reportGenerator.close();
			}
		}
	} 
}

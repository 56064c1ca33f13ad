/*
 * Turns a command-line argument array into settings for a TestNG run and applies two side effects.
 * parse creates an instance and runs parseArgs, which reads the options into the fields, then
 * builds a URLClassLoader from the test jars and dependencies and installs it as the current
 * thread's context class loader, then sets JVM system properties from name=value pairs. Problems
 * are collected in the error list instead of thrown, so callers must check getErrors after parse.
 * The class loader and the properties are applied even when errors were recorded.
 */
package com.ralrito.tools.testng;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for parsing command line arguements.
 */
class CommandLineParser {
	
	/**
	 * Constructor.
	 */
	public CommandLineParser() {
		// Single-value options stay null when not given, and the list options start empty, so a
		// caller can tell "not specified" apart from an empty value.
		mIsHelpMode = false;
		mTestJars = new ArrayList<String>();
		mOutputDir = null;
		mLogFile = null;
		mDependencies = new ArrayList<String>();
		mSuiteXmls = new ArrayList<String>();
		mSystemProperties = new ArrayList<String>();
		mErrors = new ArrayList<Throwable>();
	}
	
	/**
	 * Parses the arguments 
	 * @param args Arguments to parse.
	 * @return Parser. 
	 */
	public static CommandLineParser parse(String[] args) {
		// The constructor alone leaves every field empty, so parsing and its side effects happen
		// only through this factory.
		CommandLineParser result = new CommandLineParser();
		result.parseArgs(args);
		return result;
	}
	
	/**
	 * Get true if user has requested for help.
	 */
	public boolean isHelpMode() {
		return mIsHelpMode;
	}
	
	/**
	 * Get the output folder for test results.
	 */
	public String getOutputDir() {
		return mOutputDir;
	}
	
	/**
	 * Get the log file path to record the test results.
	 */
	public String getLogFile() {
		return mLogFile;
	}
	
	/**
	 * Gets the xml files which spcifies the test to run.
	 */
	public List<String> getSuiteXmls() {
		// Returns the live list rather than a copy, so changes by the caller change the parser's
		// state.
		return mSuiteXmls;
	}
	
	/**
	 * Gets the problems found while parsing the arguments.
	 */
	public List<Throwable> getErrors() {
		return mErrors;
	}
	    
	/**
	 * Test jars and dependencies are read only by changeClassPaths, and system properties only by
	 * setSystemProperties; none of these three has a getter.
	 */
	protected boolean mIsHelpMode;
	protected final List<String> mTestJars;
	protected String mOutputDir;
	protected String mLogFile;
	protected final List<String> mDependencies;
	protected final List<String> mSuiteXmls;
	protected final List<String> mSystemProperties;
	protected final List<Throwable> mErrors;
	
	/**
	 * The order matters because changeClassPaths and setSystemProperties read the lists that
	 * parseOptions fills.
	 */
	private void parseArgs(String[] args) {
		
		// Parse the options specified by user.
		this.parseOptions(args);
		
		// Change the class path of the context class loader for Java reflection
		// to load the new dependencies.
		changeClassPaths();
		
		// Set the system properties that will be used for test cases.
		setSystemProperties();
	}
	
	private void parseOptions(String... args) {
        // The index is also advanced inside the body when an option's value comes as the next
        // argument, so that value is consumed and not read as an option.
        for (int i = 0; i != args.length; i++) {
            String arg = args[i];
            // Arguments without a leading "--" are ignored without an error, e.g. a bare "foo".
            if (arg.startsWith("--")) {
            	if (arg.equals("--help")) {
            		mIsHelpMode = true;   
            	} else if (arg.startsWith("--test-jar=") || arg.equals("--test-jar")) {
            		
            		String testJar = null;
            		if (arg.equals("--test-jar")) {
            			// For {"--test-jar", "a.jar"}, i moves from 0 to 1 and "a.jar" is taken.
            			// If no argument follows, an error is recorded and parsing stops.
            			i += 1;
            			if (i >= args.length) {
            				mErrors.add(new CommandLineParserError(arg + " value not specified"));
            				return;
            			}
            			
            			testJar = args[i];
            			
            		} else {
            			// The value is everything after the first '=', so "--test-jar=a=b.jar"
            			// yields "a=b.jar" and "--test-jar=" yields an empty string.
            			testJar = arg.substring(arg.indexOf('=') + 1);
            		}
            		
            		mTestJars.add(testJar);
            		         		
            	} else if (arg.startsWith("--dependency=") || arg.equals("--dependency")) {
            		
            		String dependency = null;
            		if (arg.equals("--dependency")) {
            			i += 1;
            			if (i >= args.length) {
            				mErrors.add(new CommandLineParserError(arg + " value not specified"));
            				return;
            			}
            			
            			dependency = args[i];
            			
            		} else {
            			dependency = arg.substring(arg.indexOf('=') + 1);
            		}
            		
            		mDependencies.add(dependency);           
            		
            	} else if (arg.startsWith("--suite-xml=") || arg.equals("--suite-xml")) {
            		
            		String suiteXml = null;
            		if (arg.equals("--suite-xml")) {
            			i += 1;
            			if (i >= args.length) {
            				mErrors.add(new CommandLineParserError(arg + " value not specified"));
            				return;
            			}
            			
            			suiteXml = args[i];
            			
            		} else {
            			suiteXml = arg.substring(arg.indexOf('=') + 1);
            		}
            		
            		mSuiteXmls.add(suiteXml);
            		
            	} else if (arg.startsWith("--output-dir=") || arg.equals("--output-dir")) {
            		
            		String outputDir = null;
            		if (arg.equals("--output-dir")) {
            			i += 1;
            			if (i >= args.length) {
            				mErrors.add(new CommandLineParserError(arg + " value not specified"));
            				return;
            			}
            			
            			outputDir = args[i];
            			
            		} else {
            			outputDir = arg.substring(arg.indexOf('=') + 1);
            		}
            		
            		// Output dir and log file keep only the last occurrence, while repeated test
            		// jars, dependencies, suite XMLs and properties accumulate in order.
            		mOutputDir = outputDir;
            		
            	} else if (arg.startsWith("--log-file=") || arg.equals("--log-file")) {
            		
            		String logFile = null;
            		if (arg.equals("--log-file")) {
            			i += 1;
            			if (i >= args.length) {
            				mErrors.add(new CommandLineParserError(arg + " value not specified"));
            				return;
            			}
            			
            			logFile= args[i];
            			
            		} else {
            			logFile = arg.substring(arg.indexOf('=') + 1);
            		}
            		
            		mLogFile = logFile;
            		
            	} else if (arg.startsWith("--D=") || arg.equals("--D")) {
            		
            		String property = null;
            		// The value here is itself a name=value pair, e.g. "--D ConnectionString=abc",
            		// and it is split later by setSystemProperties.
            		if (arg.equals("--D")) {
            			i += 1;
            			if (i >= args.length) {
            				mErrors.add(new CommandLineParserError(arg + " value not specified"));
            				return;
            			}
            			
            			property = args[i];
            		} else {
            			property = arg.substring(arg.indexOf('=') + 1);
            		}
            		
            		mSystemProperties.add(property);
            		
            	} else {
            		// An unrecognised "--" option such as "--help=x" is recorded, and parsing
            		// continues with the next argument.
            		mErrors.add(new CommandLineParserError("Unknown option: " + arg));
            	}
           	}
        } 
	}
	
	private void changeClassPaths() {
		// Change the class path for Java reflection.
        ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
        
        List<URL> urls = new ArrayList<URL>();
        for (String classPath : mTestJars) {
        	File file = new File(classPath);
        	// A relative path is resolved against the current working directory, which is the
        	// absolute form of the empty path.
        	if (!file.isAbsolute()) {
        		file = new File(new File("").getAbsolutePath(), classPath);
        	}
        	
        	try {
        		urls.add(file.toURI().toURL());
        	} catch (MalformedURLException ex) {
        		mErrors.add(new CommandLineParserError(String.format("Invalid test jar. %s", classPath)));
        	}
        }
        
        for (String classPath : mDependencies) {
        	File file = new File(classPath);
        	if (!file.isAbsolute()) {
        		file = new File(new File("").getAbsolutePath(), classPath);
        	}
        	
        	// If it is a directory, 
        	// search the files in the directory and adds all the jar files in the directory to the class path.
        	if (file.isDirectory()) {
        		// Only one level is scanned: subdirectories, hidden files and names not ending in
        		// ".jar" (compared case-insensitively, so ".JAR" counts) are skipped.
        		for (File f : file.listFiles()) {
        			if (f.isDirectory()) {
        				continue;
        			}
        			
        			if (f.isHidden()) {
        				continue;
        			}
        			
        			if (!f.getName().toLowerCase().endsWith(".jar")) {
        				continue;
        			}
        			
        			try {
        				urls.add(f.toURI().toURL());
        			} catch (MalformedURLException ex) {
                		mErrors.add(new CommandLineParserError(String.format("Invalid dependencies. %s", classPath)));
                	}
        		}
        	} else {
        		// A plain path is added whether or not it exists, so a wrong jar name surfaces
        		// only when a class fails to load.
        		try {
            		urls.add(file.toURI().toURL());
            	} catch (MalformedURLException ex) {
                		mErrors.add(new CommandLineParserError(String.format("Invalid dependencies. %s", classPath)));
                	}
        	}
        }
         
        URL[] array = new URL[urls.size()];
        urls.toArray(array);
        // The new loader uses the previous context loader as its parent, so classes already
        // visible stay visible. It is installed even when no URLs were collected.
        ClassLoader newClassLoader = URLClassLoader.newInstance(array, previousClassLoader);
        
        Thread.currentThread().setContextClassLoader(newClassLoader);
	}
	    
	private void setSystemProperties() {
		for (String property : mSystemProperties) {            	
        	// An entry needs exactly two non-empty parts. "a=b" sets a to b. "a=b=c" splits into
        	// three parts and is skipped. "a=" yields one part because trailing empty strings are
        	// dropped. Skipped entries are not reported as errors.
        	String[] parts = property.split("=");
        	if ((parts.length != 2) || parts[0].isEmpty() || parts[1].isEmpty()) {
        		continue;
        	}
        	
        	System.setProperty(parts[0], parts[1]);
        }
	}
	    
	public void printHelp() {
	    System.out.println("Tool for running TestNG tests cases in a Java jar file. Version: 1.0.0");
	    System.out.println("Usage: java -cp [ClassPath] -jar testng-runner.jar [classes] [options...]");
	    System.out.println("Options:");
	    System.out.println("  --help         Print help.");
	    System.out.println("  --suite-xml    Test class to run.");
	    System.out.println("  --test-jar     Jar that contains the test class.");
	    System.out.println("  --dependency   Dependency of the test jar.");
	    System.out.println("  --D            System property to set.");
	    System.out.println("                 e.g --D ConnectionString=abc");
	    System.out.println("  --log-file     Output file for test result in Xml format.");
	} 
	
	/**
	 * A checked exception used only as a message carrier in the error list. Callers read
	 * getMessage from it, and the shown code never throws it.
	 */
	public static class CommandLineParserError extends Exception {
		
		/**
		 * Constructor.
		 * @param message Message.
		 */
		public CommandLineParserError(String message) {
			super(message);
		}
		
		private static final long serialVersionUID = 1L;
	}
}

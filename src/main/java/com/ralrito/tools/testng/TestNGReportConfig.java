package com.ralrito.tools.testng;

/**
 * Settings of the XML report that the report generator writes.
 */
class TestNGReportConfig {
	
	/**
	 * Constructor.
	 */
	public TestNGReportConfig() {
		// Both stay null until set, and close passes them to Paths.get and resolve, so they must
		// be set before the report is written.
		mReportDir = null;
		mReportFile = null;
	}
	
	/**
	 * Get the folder the report file is written to.
	 */
	public String getReportDir() {
		return mReportDir;
	}
	
	/**
	 * Set the folder the report file is written to.
	 * @param reportDir Report folder.
	 */
	public void setReportDir(String reportDir) {
		mReportDir = reportDir;
	}
	
	/**
	 * Get the name of the report file.
	 */
	public String getReportFile() {
		return mReportFile;
	}
	
	/**
	 * Set the name of the report file.
	 * @param reportFile Report file name.
	 */
	public void setReportFile(String reportFile) {
		mReportFile = reportFile;
	}
	
	protected String mReportDir;
	protected String mReportFile;
}

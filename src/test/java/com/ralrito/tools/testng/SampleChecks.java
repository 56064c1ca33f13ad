package com.ralrito.tools.testng;

import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * Sample test class that the sample suite runs through the tool.
 */
public class SampleChecks {
	
	@Test
	public void adds() {
		Assert.assertEquals(1 + 2, 3);
	}
	
	@Test
	public void greets() {
		// The message contains markup characters so the report's attribute escaping is exercised.
		Assert.assertEquals(System.getProperty("Greeting"), "hello", "Greeting <property>");
	}
	
	/**
	 * When greets fails, TestNG skips this method, which supplies the skipped case.
	 */
	@Test(dependsOnMethods = "greets")
	public void repeatsGreeting() {
		Assert.assertEquals(System.getProperty("Greeting").toUpperCase(), "HELLO");
	}
}

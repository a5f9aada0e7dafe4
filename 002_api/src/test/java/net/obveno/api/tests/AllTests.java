/*
 * Builds one JUnit 3 suite from the four test classes in this package, with API logging switched
 * on before any of them runs.
 */
package net.obveno.api.tests;

import junit.framework.Test;
import junit.framework.TestSuite;

import net.obveno.api.tools.VZApiLog;

public class AllTests {

	public static Test suite() {
		VZApiLog.ENABLED = true;
		TestSuite suite = new TestSuite("Test for net.obveno.api.tests");

		suite.addTestSuite(TestTools.class);
		suite.addTestSuite(TestApiRequest.class);
		suite.addTestSuite(TestParameter.class);
		suite.addTestSuite(TestVZRpcClient.class);

		return suite;
	}

}

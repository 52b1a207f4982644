/*
 * Checks that Debugging.whoAmI names the test method that calls it. It also checks that
 * whoCalledMe, reached through caller, names the frame above caller, which is the same test
 * method.
 */
package com.dorvizo.hstuploader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 13: the frames that the log lines name. */
class DebuggingTest {

	String caller() {
		return Debugging.whoCalledMe();
	}

	@Test
	void namesTheMethodAndItsCaller() {
		assertTrue(Debugging.whoAmI().startsWith("com.dorvizo.hstuploader.DebuggingTest.namesTheMethodAndItsCaller("), Debugging.whoAmI());
		assertTrue(caller().startsWith("com.dorvizo.hstuploader.DebuggingTest.namesTheMethodAndItsCaller("), caller());
	}
}

/*
 * Checks that every sendJavascriptCommand form reaches the page window as a method call with its
 * arguments, and how a string array is turned into text.
 */
package org.zallevan.common.util.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import netscape.javascript.JSObject;

import org.junit.Test;

public class AppletJSONUtilTest {

	/** The page's window, recording the calls that reach it. */
	private static class Window extends JSObject {
		final List<String> calls = new ArrayList<String>();

		@Override
		public Object call(String methodName, Object[] args) {
			// Records, for example, "two[a, b]"; with null args only the name is kept, as the
			// no-argument call shows with "none".
			calls.add(methodName + (args == null ? "" : Arrays.asList(args).toString()));
			return "answer";
		}
	}

	@Test
	public void eachFormReachesTheWindow() {
		Window window = new Window();
		AppletJSONUtil util = new AppletJSONUtil(window);

		assertEquals("answer", util.sendJavascriptCommand("one", "a"));
		util.sendJavascriptCommand("two", "a", "b");
		util.sendJavascriptCommand("none");
		util.sendJavascriptCommand("array", new String[] {"a", "b", "c"});
		assertEquals(Arrays.asList("one[a]", "two[a, b]", "none", "array[a, b, c]"), window.calls);
		// With no window, the call answers null.
		assertNull(new AppletJSONUtil(null).sendJavascriptCommand("one", "a"));
	}

	@Test
	public void stringArrayValueJoinsTheValues() {
		// A null array gives the text "null"; values are joined with no separator, so a and b give
		// "ab".
		assertEquals("null", AppletJSONUtil.getStringArrayValue(null));
		assertEquals("ab", AppletJSONUtil.getStringArrayValue(new String[] {"a", "b"}));
	}
}

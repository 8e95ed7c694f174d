/*
 * Turns a ProgressionBean into JSON text and parses it back with org.json; context, never set
 * here, comes out as "global" beside the percent and message that were set.
 */
package org.zallevan.common.util.notification;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class ProgressionBeanTest {

	@Test
	public void jsonTextHoldsContextPercentAndMessage() throws Exception {
		ProgressionBean pb = new ProgressionBean();
		pb.setPercent(50);
		pb.setMessage("Loading");
		JSONObject json = new JSONObject(pb.toJSONObject().toString());

		assertEquals("global", json.getString("context"));
		assertEquals(50, json.getInt("percent"));
		assertEquals("Loading", json.getString("message"));
	}
}

package org.zallevan.common.util.json;

/**
 * The <code>JSONable</code> interface affirm the ability to return a JSONObject to represent the implementing object
 */
public interface JSONable
{
	/**
	 * The <code>toJSONObject</code> method allows a class to produce its own 
	 * JSONObject representation.
	 * 
	 * @return A JSONObject representing this object.
	 * <br>
	 * @throws JSONException
	 */
	public JSONObject toJSONObject() throws JSONException;
}

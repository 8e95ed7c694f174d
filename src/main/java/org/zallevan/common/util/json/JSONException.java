package org.zallevan.common.util.json;

/**
 * The <code>JSONException</code> of this package is json.org's own.
 */
public class JSONException extends org.json.JSONException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is taken; this class offers no constructor with a cause.
	 */
	public JSONException(String message)
	{
		super(message);
	}
}

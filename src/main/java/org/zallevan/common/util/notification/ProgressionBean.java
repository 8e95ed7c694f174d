package org.zallevan.common.util.notification;

import org.zallevan.common.util.json.JSONException;
import org.zallevan.common.util.json.JSONObject;
import org.zallevan.common.util.json.JSONable;

/**
 * Represent a step of progression of an action.
 */
public class ProgressionBean implements JSONable
{
	/**
	 * A step in progression can be global (for the whole process) or local
	 */
	private String  context = "global";
	
	/**
	 * The progression/advancment of the progression on his Context (percentage)
	 */
	private int     percent = 0;
	
	/**
	 * The progression message.
	 */
	private String  message = "";

	/**
	 * Set the percentage.
	 * 
	 * @param percent percentage of progression 0 - 100
	 */
	public void setPercent(int percent) 
	{
		// Stored as given; nothing here keeps the value within 0 - 100.
		this.percent = percent;
	}

	/**
	 * Get the percentage.
	 * 
	 * @return progression percentage 0 - 100.
	 */
	public int getPercent() 
	{
		return percent;
	}

	/**
	 * Set the message.
	 * 
	 * @param message progression indication message.
	 */
	public void setMessage(String message) 
	{
		this.message = message;
	}

	/**
	 * Get the message.
	 * 
	 * @return progression message.
	 */
	public String getMessage() 
	{
		return message;
	}

	@Override
	public JSONObject toJSONObject() throws JSONException 
	{
		// With the defaults, an untouched bean gives
		// {"context":"global","percent":0,"message":""}.
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("context",getContext());
		jsonObj.put("percent",getPercent());
		jsonObj.put("message",getMessage());
		return jsonObj;
	}

	/**
	 * Set the progression Context
	 * 
	 * @param context the progression context.
	 */
	public void setContext(String context) 
	{
		// Defaults to "global"; any other string goes into the JSON output unchanged.
		this.context = context;
	}

	/**
	 * Get the context.
	 * 
	 * @return the progression context.
	 * <br>
	 */
	public String getContext() 
	{
		return context;
	}

}

/*
 * Calls named JavaScript functions on a JSObject and can log each call at CONFIG level.
 */
package org.zallevan.common.util.applet;

import java.util.logging.Level;
import java.util.logging.Logger;

import netscape.javascript.JSObject;

public class AppletJSONUtil {	

	protected JSObject jso;

	protected boolean bTraceMessageAppletJS = false;
	protected Logger logger = Logger.getLogger(AppletJSONUtil.class.getCanonicalName());

	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	public void setTraceMessageAppletJS(boolean traceMessageAppletJS) {
		this.bTraceMessageAppletJS = traceMessageAppletJS;
	}

	public boolean isTraceMessageAppletJS() {
		return bTraceMessageAppletJS;
	}

	public AppletJSONUtil(JSObject jso) {
		this.jso = jso;
	}

	public Object sendJavascriptCommand(String sMethodName, String param) {
		return sendJavascriptCommand(sMethodName, new String []{param});
	}

	public Object sendJavascriptCommand(String sMethodName, String param1,
			String param2) {
		return sendJavascriptCommand(sMethodName, new String []{param1, param2});
	}

	public Object sendJavascriptCommand(String sMethodName) {
		// The cast picks the `String[]` overload; a bare null would match both that overload and
		// the single-String one.
		return sendJavascriptCommand(sMethodName, (String[]) null);
	}

	public Object sendJavascriptCommand(String sMethodName, String[] params) {
		return sendJavascriptCommand(sMethodName, params, this.bTraceMessageAppletJS, this.jso);
	}
	
	/**
	 * Joins without separators, e.g. {"a","b"} gives "ab"; a null array gives the text null.
	 */
	public static String getStringArrayValue(String[] params) {
		if (params==null) {
			return "null";
		}
		String sValue = "";
		for (String string : params) {
			sValue += string;
		}
		return sValue;
	}

	/**
	 * Returns the JavaScript result, or null both when no JSObject is set and when the call
	 * throws.
	 */
	public Object sendJavascriptCommand(String sMethodName, String[] params, boolean bTraceMessageAppletJS, JSObject jso) {
		if (bTraceMessageAppletJS) {
			logger.log(Level.CONFIG, "sendJavascriptCommand : "+sMethodName+"(), "+getStringArrayValue(params));
		}
		if (jso!=null) {
			try {
				return jso.call(sMethodName, params);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}
}

package org.zallevan.common.util.json;

/**
 * The <code>JSONObject</code> of this package is json.org's own.
 */
public class JSONObject extends org.json.JSONObject
{
}

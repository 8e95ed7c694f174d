/*
 * Declares a lookup from a plugin name to the resource names it needs.
 */
package org.zallevan.common.util.plugin;

import java.util.Set;

public interface PluginConf 
{

	/**
	 * The properties-based implementation returns null for a name it has no entries for.
	 */
	public Set<String> getNeededRessources(String pluginName) throws Exception;
}

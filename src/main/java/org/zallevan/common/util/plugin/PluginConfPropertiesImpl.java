package org.zallevan.common.util.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PluginConfPropertiesImpl implements PluginConf
{
    private static Logger logger        = Logger.getLogger(PluginConfPropertiesImpl.class.getCanonicalName());

	/**
	 * Maps each plugin name to its jar names; repeated loadConf calls add to this map and never
	 * clear it.
	 */
	private Map<String,Set<String>> mapPlugins     = new HashMap<String,Set<String>>();
	
	/**
	 * Load the configuration from the file
	 * The file format if a very simple key/value
	 * such as : 
	 * plugin.name=myplugin.class		The plugin class to instantiate
	 * plugin.jar.name=myresources.jar	The jar file to locate 
	 * Each key/value on his own line
	 * @param fileConf The configuration file
	 * @param encoding The encoding of the configuration file
	 * @throws Exception
	 */
	public void loadConf(File fileConf, String encoding) throws Exception 
	{
		logger.log(Level.CONFIG,"Loading configuration from file : "+fileConf.getAbsolutePath());
		Scanner scanFile = new Scanner(fileConf, encoding);
		loadConf(scanFile);
		
		scanFile.close();
	}

	/**
	 * Load the configuration from the inputstream
	 * The Stream format if a very simple key/value
	 * such as : 
	 * plugin.name=myplugin.class		The plugin class to instantiate
	 * plugin.jar.name=myresources.jar	The jar file to locate 
	 * Each key/value on his own line
	 * @param isConf The configuration input stream
	 * @param encoding The encoding of the stream
	 * @throws Exception
	 */
	public void loadConf(InputStream isConf, String encoding) throws Exception {
		logger.log(Level.CONFIG,"Loading configuration from inputstream");
		Scanner scanFile = new Scanner(isConf, encoding);
		loadConf(scanFile);
		
		// Closing the Scanner also closes the caller's stream.
		scanFile.close();
		
	}
	
	private void loadConf(Scanner scanFile) throws Exception
	{
		String currentPluginName = null;
		while(scanFile.hasNextLine()) 
		{
			String line = scanFile.nextLine();
			if(line.trim().length() > 0)
			{
				// Splitting on every "=" makes a value that holds "=" fail the check below, since
				// plugin.name=a=b gives three parts. An empty value fails too: "a=" gives one part
				// because trailing empty strings are dropped.
				String [] tKeyVal = line.split("=");
				if(tKeyVal.length != 2) 
				{
					logger.log(Level.SEVERE,"Plugin configuration file is not well formed : line="+line);
					throw new Exception("Plugin configuration file is not well formed");
				}
				final String key   = tKeyVal[0].trim();
				final String value = tKeyVal[1].trim();

				// Keys match case-insensitively; unknown keys are skipped without error.
				if(key.equalsIgnoreCase("plugin.name"))
				{
					currentPluginName = value;
				}
				else if(key.equalsIgnoreCase("plugin.jar.name"))
				{
					// A jar line belongs to the nearest plugin.name above it; a jar line before
					// any plugin.name is filed under the null key.
					addRessource(currentPluginName,value);
				}
			}
		}
	}
	
	private void addRessource(String pluginName, String ressource)
	{
		logger.log(Level.CONFIG,"Adding to configuration : Plugin="+pluginName+", Ressource"+ressource);
		Set<String> setRes = mapPlugins.get(pluginName);
		if(setRes == null)
			setRes = new HashSet<String>();

		setRes.add(ressource);
		mapPlugins.put(pluginName, setRes);
	}
	

	@Override
	public Set<String> getNeededRessources(String pluginName) throws Exception 
	{
		// Null for a plugin with no jar lines; a jar name listed twice appears once.
		return mapPlugins.get(pluginName);
	}

}

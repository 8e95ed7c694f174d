package org.zallevan.common.util.plugin;

import java.util.Set;

public class PluginManager
{
    private PluginConf          conf;
    private ClassLoader         classLoader;
    RessourceLoader             resLoader;

    public PluginManager(PluginConf conf, ClassLoader pluginClassLoader, RessourceLoader resLoader)
    {
        this.conf   = conf;
        classLoader = pluginClassLoader;
        this.resLoader = resLoader;
    }

	
	/**
	 * Return an instance of a a plugin class
	 * @param className The name of the class
	 * @return An instance of the plugin
	 * @throws Exception
	 */
	public Object getPluginInstance(String className) throws Exception
	{
    	// Looked up by class name, so plugin.name in the configuration must hold the same fully
    	// qualified name.
    	Set<String> setRessources = conf.getNeededRessources(className);
    	// Runs before loadClass so the class can be found in the needed jars.
    	resLoader.ensureRessourceIsLoaded(classLoader, setRessources);
		Object obj = classLoader.loadClass(className).newInstance();
		return obj;
	}


	public interface RessourceLoader
	{
	    public void ensureRessourceIsLoaded(ClassLoader classLoader, Set<String> ressources);
	}

    public void loadPlugin(String pluginName) throws Exception
    {
        Set<String> setRessources = conf.getNeededRessources(pluginName);
        // Same preparation as getPluginInstance, without creating an instance.
        resLoader.ensureRessourceIsLoaded(classLoader, setRessources);
    }
}

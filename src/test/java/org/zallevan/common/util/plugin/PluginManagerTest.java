/*
 * Checks PluginConfPropertiesImpl, which reads blocks made of one plugin.name followed by
 * plugin.jar.name lines into each plugin's set of jars, from either a stream or a file. It also
 * checks PluginManager, which hands those jars to a RessourceLoader before it asks its class
 * loader for the plugin class.
 */
package org.zallevan.common.util.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Two blocks split by a blank line; the second names a JDK class, so an instance can be built
	 * with no plugin jar present.
	 */
	private static final String CONF = "plugin.name=org.example.Viewer\nplugin.jar.name=viewer.jar\nplugin.jar.name=common.jar\n\n"
			+ "plugin.name=java.util.ArrayList\nplugin.jar.name=list.jar\n";

	private static PluginConfPropertiesImpl confFromStream(String text) throws Exception {
		PluginConfPropertiesImpl conf = new PluginConfPropertiesImpl();
		conf.loadConf(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8");
		return conf;
	}

	@Test
	public void configurationGivesEachPluginItsJars() throws Exception {
		File file = tmp.newFile("plugins.conf");
		Files.write(file.toPath(), CONF.getBytes("UTF-8"));
		PluginConfPropertiesImpl confFromFile = new PluginConfPropertiesImpl();
		confFromFile.loadConf(file, "UTF-8");

		for (PluginConf conf : new PluginConf[] {confFromStream(CONF), confFromFile}) {
			// Repeated plugin.jar.name lines gather into one set; an unlisted plugin gives null,
			// not an empty set.
			assertEquals(new HashSet<String>(Arrays.asList("viewer.jar", "common.jar")), conf.getNeededRessources("org.example.Viewer"));
			assertEquals(Collections.singleton("list.jar"), conf.getNeededRessources("java.util.ArrayList"));
			assertNull(conf.getNeededRessources("org.example.Unknown"));
		}
	}

	@Test
	public void lineWithoutEqualsSignThrows() throws Exception {
		try {
			confFromStream("plugin.name=org.example.Viewer\nplugin.jar.name\n");
			fail();
		} catch (Exception e) {
			// A line with no equals sign makes loading fail with this exact message.
			assertEquals("Plugin configuration file is not well formed", e.getMessage());
		}
	}

	@Test
	public void pluginJarsAreHandedOnBeforeTheInstanceIsCreated() throws Exception {
		final List<String> calls = new ArrayList<String>();
		// Records each class request, then delegates to the test's own loader.
		final ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				calls.add("class " + name);
				return super.loadClass(name, resolve);
			}
		};
		PluginManager pluginManager = new PluginManager(confFromStream(CONF), loader, new PluginManager.RessourceLoader() {
			@Override
			public void ensureRessourceIsLoaded(ClassLoader classLoader, Set<String> ressources) {
				// Notes when the manager passes a loader other than the one it was given.
				calls.add("jars " + ressources + (classLoader == loader ? "" : " to another loader"));
			}
		});

		pluginManager.loadPlugin("java.util.ArrayList");
		// loadPlugin hands over the jars but requests no class.
		assertEquals(Arrays.asList("jars [list.jar]"), calls);
		assertTrue(pluginManager.getPluginInstance("java.util.ArrayList") instanceof ArrayList);
		// getPluginInstance hands the jars over again and only then requests the class, in that
		// order.
		assertEquals(Arrays.asList("jars [list.jar]", "jars [list.jar]", "class java.util.ArrayList"), calls);
	}
}

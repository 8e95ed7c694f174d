/*
 * Builds a local repository holding a jar with ExampleChild's class and plugins.conf, configures
 * an AppletContainer through stub parameters and calls init, then checks which child it embeds and
 * how. The first test checks that the jar is copied under a temporary home and that the child's
 * class is defined again from that copy. The second test checks that a plain Applet child gets
 * init, start and stop through the container. initContainer points user.home at a temporary
 * folder, so the before and after methods save and restore that system property around each test.
 */
package org.zallevan.common.util.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppletContainerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String userHome;

	/** A child that is a plain Applet, loaded from the test class path. */
	public static class PlainChild extends Applet {
		private static final long serialVersionUID = 1L;
		/**
		 * Static, so it is shared by every instance and outlives a test; the second test clears it
		 * before use.
		 */
		static final List<String> calls = new ArrayList<String>();
		@Override
		public void init() { calls.add("init"); }
		@Override
		public void start() { calls.add("start"); }
		@Override
		public void stop() { calls.add("stop"); }
	}

	@Before
	public void saveUserHome() {
		userHome = System.getProperty("user.home");
	}

	@After
	public void restoreUserHome() {
		System.setProperty("user.home", userHome);
	}

	private AppletContainer initContainer(String sAppletChildName) throws Exception {
		File repo = tmp.newFolder("repo");
		// Only user.home is moved; the container builds its application directory under it, which
		// the first test finds at home/app.
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		LocalLibManagerTest.writeJar(new File(repo, "example.jar"), "org/zallevan/common/util/applet/ExampleChild.class", "plugins.conf");
		final Map<String, String> parameters = new HashMap<String, String>();
		// The repository is given as a file URI, so the download reads from disk.
		parameters.put("Container_sUrlDownloadRepository", repo.toURI().toString());
		parameters.put("Container_sLocalApplicationSubDir", "app");
		parameters.put("Container_sLibListCommon", "example.jar");
		parameters.put("Container_sPluginConfFilePath", "plugins.conf");
		parameters.put("Container_sAppletChildName", sAppletChildName);

		AppletContainer container = new AppletContainer();
		// The container reads its Container_ settings through getParameter; document base, code
		// base and context are all null here.
		container.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return parameters.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		});
		container.init();
		return container;
	}

	@Test
	public void initEmbedsTheChildFromTheDownloadedJar() throws Exception {
		AppletContainer container = initContainer(ExampleChild.class.getName());
		Applet child = container.getAppletChild();

		assertEquals(ExampleChild.class.getName(), child.getClass().getName());
		// The same name with a different Class object means a loader other than the test's own
		// defined the class, from the copied jar.
		assertNotSame("loaded from the jar, not the test class path", ExampleChild.class, child.getClass());
		assertTrue(new File(tmp.getRoot(), "home/app/lib/example.jar").isFile());
		assertSame(container, child.getParent());
		// The cast holds because ExampleChild implements AppletContainerChild and kept the manager
		// passed to its init.
		AppletRessourceManager ressourceManager = ((AppletContainerChild) child).getRessourceManager();
		assertEquals(new File(tmp.getRoot(), "home/app"), ressourceManager.getWorkingDirectory());
		assertSame(container, ressourceManager.getParent());
		assertNotNull(ressourceManager.getPluginManager());
	}

	@Test
	public void plainAppletChildIsEmbeddedAndGetsInitStartStop() throws Exception {
		PlainChild.calls.clear();
		AppletContainer container = initContainer(PlainChild.class.getName());
		container.start();
		container.stop();

		assertSame(container, container.getAppletChild().getParent());
		// Each of init, start and stop reaches the child exactly once, in that order.
		assertEquals(Arrays.asList("init", "start", "stop"), PlainChild.calls);
	}
}

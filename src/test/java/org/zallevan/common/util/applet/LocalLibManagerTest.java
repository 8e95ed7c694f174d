/*
 * Builds a repository with ExampleChild in a.jar and the AppletContainerChild interface it needs
 * in b.jar, then drives LocalLibManager, which copies listed jars into work/lib and binaries into
 * work/bin and loads classes from those copies. The tests cover progress notices, reuse of copies
 * already in work/lib, skipping a missing jar, a download cut off midway, and the permissions of
 * jars signed with another key.
 */
package org.zallevan.common.util.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.AllPermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zallevan.common.util.notification.ProgressionBean;
import org.zallevan.common.util.notification.ProgressionListener;

public class LocalLibManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File repo;
	private File work;

	/** Writes a jar of the given resources of the test class path. */
	static void writeJar(File jar, String... resources) throws IOException {
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		for (String resource : resources) {
			out.putNextEntry(new JarEntry(resource));
			InputStream in = LocalLibManagerTest.class.getClassLoader().getResourceAsStream(resource);
			byte[] buffer = new byte[1024];
			// Copies in reads of up to 1024 bytes until read returns -1 at the end of the stream.
			for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
			in.close();
		}
		out.close();
	}

	@Before
	public void setUp() throws IOException {
		repo = tmp.newFolder("repo");
		// Not created here; after addAllLibs the tests find lib and bin under it.
		work = new File(tmp.getRoot(), "work");
		// ExampleChild loads only with the interface from the other jar beside it
		writeJar(new File(repo, "a.jar"), "org/zallevan/common/util/applet/ExampleChild.class");
		writeJar(new File(repo, "b.jar"), "org/zallevan/common/util/applet/AppletContainerChild.class");
	}

	private LocalLibManager manager() {
		// a parent that sees the JDK alone, so that the project's classes come from the jars
		LocalLibManager manager = new LocalLibManager(ClassLoader.getSystemClassLoader().getParent());
		manager.setUrlDownloadRepository(repo.toURI().toString());
		manager.setWorkingDirectory(work);
		return manager;
	}

	private static void assertLoadsExampleChild(LocalLibManager manager) throws ClassNotFoundException {
		ClassLoader loader = manager.getClassLoader();
		// The class's defining loader must be the manager's own loader, not a parent it delegated
		// to.
		assertSame(loader, loader.loadClass(ExampleChild.class.getName()).getClassLoader());
	}

	@Test
	public void listedJarsAreDownloadedLoadedAndReported() throws Exception {
		LocalLibManager manager = manager();
		final List<String> progress = new ArrayList<String>();
		manager.addProgressionListener(new ProgressionListener() {
			@Override
			public void onProgressionNotified(ProgressionBean pb) {
				progress.add(pb.getPercent() + " " + pb.getMessage());
			}
		});
		manager.addAllLibs(Arrays.asList("a.jar", "b.jar"));

		assertTrue(new File(work, "lib/a.jar").isFile());
		assertTrue(new File(work, "lib/b.jar").isFile());
		assertLoadsExampleChild(manager);
		String message = " Loading jar library... Please wait";
		// Two jars give three notices, at 0, 50 and 100 percent, all with the same message, which
		// begins with a space.
		assertEquals(Arrays.asList("0" + message, "50" + message, "100" + message), progress);
	}

	@Test
	public void cachedJarsAreNotFetchedAgainAndAMissingJarIsSkipped() throws Exception {
		// A first manager fills work/lib from the repository.
		manager().addAllLibs(Arrays.asList("a.jar", "b.jar"));
		// a jar fetched again would lose ExampleChild
		writeJar(new File(repo, "a.jar"), "org/zallevan/common/util/applet/AppletContainerChild.class");
		// With b.jar gone from the repository, the second manager can only use its copy in
		// work/lib.
		assertTrue(new File(repo, "b.jar").delete());

		LocalLibManager manager = manager();
		// missing.jar is in neither place; it is passed over without an exception and leaves no
		// file, and the other two jars still load.
		manager.addAllLibs(Arrays.asList("missing.jar", "a.jar", "b.jar"));
		assertFalse(new File(work, "lib/missing.jar").exists());
		assertLoadsExampleChild(manager);
	}

	@Test
	public void binariesAreDownloadedIntoBin() throws Exception {
		byte[] content = {1, 2, 3};
		assertTrue(new File(repo, "a").mkdir());
		Files.write(new File(repo, "a/x.so").toPath(), content);
		Files.write(new File(repo, "y.bin").toPath(), content);
		LocalLibManager manager = manager();
		// Semicolon-separated paths relative to the repository, set on the field directly; the
		// subfolder a is kept under bin.
		manager.sBinListCommon = "a/x.so;y.bin";
		// An empty jar list still lets the binary downloads run.
		manager.addAllLibs(new ArrayList<String>());

		assertArrayEquals(content, Files.readAllBytes(new File(work, "bin/a/x.so").toPath()));
		assertArrayEquals(content, Files.readAllBytes(new File(work, "bin/y.bin").toPath()));
	}

	@Test
	public void aDownloadBrokenMidwayLeavesNoFileToBeTakenForTheJar() throws Exception {
		// a server that announces a chunk of 1024 bytes and closes after 10 of them
		final ServerSocket server = new ServerSocket(0);
		// Serves one request: it skips the header lines up to the blank one, then sends a chunked
		// body whose size line, 400, is hexadecimal for 1024 bytes, and closes after ten of them.
		new Thread() {
			@Override
			public void run() {
				try {
					Socket socket = server.accept();
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
					while (!request.readLine().isEmpty());
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n0123456789".getBytes("US-ASCII"));
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
		LocalLibManager manager = manager();
		manager.setUrlDownloadRepository("http://localhost:" + server.getLocalPort() + "/");
		manager.addAllLibs(Arrays.asList("a.jar"));
		// addAllLibs returns without throwing, and the server is closed only after that.
		server.close();
		// The truncated body must not remain as lib/a.jar, or a later manager would take it for a
		// cached copy.
		assertFalse(new File(work, "lib/a.jar").exists());
	}

	@Test
	public void jarsNotSignedLikeTheContainerGetNoMoreThanTheirOwnPermissions() throws Exception {
		// Uses the keytool and jarsigner of the running JDK to make a key pair and sign both jars
		// with it.
		String bin = System.getProperty("java.home") + File.separator + "bin" + File.separator;
		String keystore = new File(tmp.getRoot(), "keystore").getPath();
		String[][] commands = {
			{bin + "keytool", "-genkeypair", "-keystore", keystore, "-storepass", "secret", "-alias", "other", "-dname", "CN=other", "-keyalg", "RSA"},
			{bin + "jarsigner", "-keystore", keystore, "-storepass", "secret", new File(repo, "a.jar").getPath(), "other"},
			{bin + "jarsigner", "-keystore", keystore, "-storepass", "secret", new File(repo, "b.jar").getPath(), "other"}};
		// Each tool must exit with status 0; inheritIO sends its output to the test log.
		for (String[] command : commands) assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
		LocalLibManager manager = manager();
		manager.addAllLibs(Arrays.asList("a.jar", "b.jar"));

		Class<?> child = manager.getClassLoader().loadClass(ExampleChild.class.getName());
		// The class comes from jars signed with a key other than the container's, so its
		// protection domain must not imply AllPermission.
		assertFalse(child.getProtectionDomain().getPermissions().implies(new AllPermission()));
	}
}

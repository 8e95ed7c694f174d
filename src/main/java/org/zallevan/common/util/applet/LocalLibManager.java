/*
 * Downloads native binaries and jar libraries from a repository URL into a per-user working
 * directory, and makes the jars loadable through one shared class loader while reporting jar
 * progress to listeners. The first `addAllLibs` call does a one-time setup: it creates the lib and
 * bin directories, fetches the semicolon-separated binary list, can `System.load` the .dll
 * entries, and then creates the class loader. Each call downloads only missing jars and adds each
 * jar's URL to the loader once. The repository URL, directories and binary list must therefore be
 * set before that first call, and `getClassLoader` returns null until then.
 */
package org.zallevan.common.util.applet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.zallevan.common.util.notification.ProgressionBean;
import org.zallevan.common.util.notification.ProgressionListener;
import org.zallevan.common.util.notification.ProgressionNotifier;

public class LocalLibManager implements ProgressionNotifier {		
	
	public static final int PLATFORM_TYPE_WINDOWS = 1; 	
	public static final int PLATFORM_TYPE_MAC = 2;			
	public static final int PLATFORM_TYPE_LINUX = 3;
	public static final String DEFAULT_WORKING_DIRECTORY_NAME = ".org-modula";
	
	private  Logger logger = Logger.getLogger(LocalLibManager.class.getCanonicalName());		
	private ClassLoader appletLoader = null;
	private String sUrlDownloadRepository;
	public String sBinDir ;
	/**
	 * Records every jar name passed to `addAllLibs`, repeats included; removing names here does
	 * not take jars out of the class loader.
	 */
	private List<String> lstLibs = new ArrayList<String>();
	private File fileWorkingDirectory;
	private File fileLibsDirectory; 
	private File fileBinsDirectory;
	public boolean  bSystemLoadBinList=false;
	public String sBinListCommon;
		
	private boolean bInit = false;
	private List<ProgressionListener> lstProgressionListener = new ArrayList<ProgressionListener>();
	
	private MyClassLoader myLoader;
	
	/**
	 * The directories must exist before binaries are downloaded into them. The loader starts with
	 * no URLs because `loadJar` adds jars one at a time.
	 */
	private void init()  {
		prepareLocalDirectories();
		loadBinaries();
		initClassloader();
		setInit(true);
	}

	private void initClassloader() {
		URL[] urls = new URL[0];
		// `super(urls)` gives the system class loader as URLClassLoader parent; the applet loader
		// is kept separately as the fallback.
		myLoader = new MyClassLoader(urls, appletLoader);    	 
	}
	
	public ClassLoader getClassLoader() {
		return myLoader;
	}

	private void setInit(boolean bInit) {
	    this.bInit = bInit;
    }

	public boolean isInit() {
	    return bInit;
    }

	public String getUrlDownloadRepository() {
	    return sUrlDownloadRepository;
    }

	public void setUrlDownloadRepository(String sUrlDownloadRepository) {
	    this.sUrlDownloadRepository = sUrlDownloadRepository;
    }

	public File getWorkingDirectory() {
		if (fileWorkingDirectory==null) {
			// The default is the home directory plus this name, e.g. home /h gives /h/.org-modula;
			// it is cached after first use.
			fileWorkingDirectory = new File(System.getProperty("user.home")+File.separator+DEFAULT_WORKING_DIRECTORY_NAME);
		}
	    return fileWorkingDirectory;
    }

	public void setWorkingDirectory(File fileWorkingDirectory) {
	    this.fileWorkingDirectory = fileWorkingDirectory;
    }
	
	public void setWorkingDirectory(String sWorkingDirectoryName) {
	    // Always resolved under the user's home; a null name yields a directory literally named
	    // null.
	    fileWorkingDirectory = new File(System.getProperty("user.home")+File.separator+sWorkingDirectoryName);
    }

	public void setLibsDirectory(File fileLibsDirectory) {
	    this.fileLibsDirectory = fileLibsDirectory;
    }
	
	public File getLibsDirectory() {
		// lib and bin default to subdirectories of the working directory and are cached, so a
		// later change of working directory does not move them.
		if (fileLibsDirectory==null && getWorkingDirectory()!=null) {
			fileLibsDirectory = new File(getWorkingDirectory(), "lib");			
		}
		return fileLibsDirectory;
	}
	
	public File getBinsDirectory() {
		if (fileBinsDirectory==null && getWorkingDirectory()!=null) {
			fileBinsDirectory = new File(getWorkingDirectory(), "bin");
		}
		return fileBinsDirectory;
	}	

	public void setBinsDirectory(String sBinsDirectoryName) {
		this.fileBinsDirectory = new File(getWorkingDirectory(), sBinsDirectoryName);
    }

	public void setBinsDirectory(File fileBinsDirectory) {
	    this.fileBinsDirectory = fileBinsDirectory;
    }


		
	public LocalLibManager() {}
	
	public LocalLibManager(ClassLoader appletLoader) {
		this.appletLoader = appletLoader;
	}
	
	public List<String> getLibs() {
		return lstLibs;
	}

	public void removeLib(String sJarName) {
		lstLibs.remove(sJarName);
	}

	public void addAllLibs(Collection<String> libs)  {
		// The one-time setup runs on the first call even when `libs` is empty.
		if (!isInit()) init();
		loadAllLibraries(libs);
	}
	
	public void clearLibs() {
		lstLibs.clear();		
	}

	/**
	 * Spaces are stripped before matching, so "Mac OS X" becomes "macosx"; 0 means unrecognised.
	 * The value is only logged.
	 */
	private int getPlatform () {
		String osName = System.getProperty("os.name");
		logger.log(Level.CONFIG, "osName : "+osName);
		osName=osName.toLowerCase();
		osName=osName.replaceAll(" ", "");
		if (osName.indexOf("windows")!=-1) return PLATFORM_TYPE_WINDOWS;
		else if (osName.indexOf("linux")!=-1) return PLATFORM_TYPE_LINUX;
		else if (osName.indexOf("macosx")!=-1) return PLATFORM_TYPE_MAC;
		else return 0;
	}

	private void prepareLocalDirectories() {

		File path = getLibsDirectory();				
		logger.logp(Level.CONFIG,  this.getClass().getCanonicalName(), "prepareLocalDirectories", "local lib path "+path);
		// A failure to create the directory is only logged; downloads into it then fail one by
		// one.
		if (!path.exists()) {
			if(!path.exists() && !path.mkdirs()) 
				logger.log(Level.SEVERE, "impossible to create lib path "+path); 
			if (!path.canWrite())  
				logger.log(Level.SEVERE, "impossible to write on lib path "+path); 
		}								

		path = getBinsDirectory();				
		logger.logp(Level.CONFIG,  this.getClass().getCanonicalName(), "prepareLocalDirectories", "local bin path "+path);
		if (!path.exists()) {
			if(!path.exists() && !path.mkdirs()) 
				logger.log(Level.SEVERE, "impossible to create bin path "+path); 
			path.canWrite();
		}	
	}

	private void loadBinaries() {

		int platform = this.getPlatform();

		if (sBinListCommon!=null) {

			File fileBinDir = getBinsDirectory();
			// Entries are paths relative to the bin directory, e.g. "x/a.dll" goes into bin/x,
			// which is why the parent is created.
			String[] sArrLib = sBinListCommon.split(";");

			for (String sLib : sArrLib) {
				File fileLib = new File(fileBinDir, sLib);
				if (!fileLib.exists()) {
					try {
						File parent = fileLib.getParentFile();
						System.out.println("parent : "+parent);
						if (parent!=null) parent.mkdirs();
						// The entry is appended directly to the repository URL, so that URL needs
						// its trailing separator. A failed download is logged and the loop
						// continues.
						downloadFileToLocalStorage ( sUrlDownloadRepository + sLib, fileLib);
					} catch (IOException ioe) {						
						logger.log(Level.SEVERE, "bin list not loaded in JRE", ioe);
					}
				}
			}

			// Only names ending in .dll are passed to `System.load`; an UnsatisfiedLinkError from
			// it is not caught here.
			if (bSystemLoadBinList) {
				for (String sLib : sArrLib) {

					String sLibBinPath = new File(fileBinDir, sLib).getAbsolutePath();
					if (sLibBinPath.endsWith(".dll")) {
						logger.log(Level.CONFIG, "System.load: "+sLibBinPath);
						System.load(sLibBinPath);
					}
				}
			} else {
				logger.log(Level.CONFIG, "info: bin list not loaded in JRE");
			}

		}

		logger.log(Level.CONFIG, "platform: "+platform);
	}

	private void loadAllLibraries(Collection<String> libs) {

		if (libs==null || libs.isEmpty()) return;
		
		lstLibs.addAll(libs);
		// Percent uses float maths, e.g. 3 jars report 33, 67, then 100. The same bean object is
		// reused for every notification.
		float iTot = libs.size();
		float iLib = 0.f;
		ProgressionBean pb = new ProgressionBean();
		pb.setMessage("Loading jar library... Please wait");
		pb.setPercent(0);
		notifyProgession(pb);			
		
		for (String sLib :  libs) {				
			loadJar(sLib);
			iLib++;
			pb.setPercent(Math.round(100.f/iTot*iLib));	
			notifyProgession(pb);				
		}
	}

	/**
	 * Searches the registered jars first and asks the applet loader only when `findClass` throws
	 * anything, so a jar can supply its own copy of a class.
	 */
	private class MyClassLoader extends URLClassLoader {
		private ClassLoader appletClassLoader;
		private Set<URL>setUrls = new HashSet<URL>();
		/**
		 * Jars signed with exactly these certificates, in the same order, receive AllPermission.
		 */
		private Certificate[] containerCertificates = LocalLibManager.class.getProtectionDomain().getCodeSource().getCertificates();
		
		public MyClassLoader(URL[] urls, ClassLoader parent) {
			super(urls);
			for (URL url : urls) setUrls.add(url);
			this.appletClassLoader=parent;
		}

		@Override
		protected synchronized Class<?> loadClass(String name, boolean resolve)	throws ClassNotFoundException {
			Class<?> ret = null;		
			
			ret=findLoadedClass(name);
			if (ret==null) {
				try {
					ret = findClass(name);
				} catch (Throwable e) {
					ret=appletClassLoader.loadClass(name);
				}
				if (resolve)
					resolveClass(ret);
					
			}
			return ret;
		}

		public void addFile(String path) throws MalformedURLException {
			String urlPath = "jar:file://" + path + "!/";
			URL url = new URL(urlPath);
			addURL(url);
			setUrls.add(url);
		}
		
		public boolean containsFile(String path) throws MalformedURLException {
			String urlPath = "jar:file://" + path + "!/";		
			return setUrls.contains(new URL(urlPath));
		}
		
		@Override
		protected final PermissionCollection getPermissions(final CodeSource cs) {
			if (!Arrays.equals(cs.getCertificates(), containerCertificates)) return super.getPermissions(cs);
			Permissions permissions = new Permissions();
			permissions.add(new AllPermission());
			return permissions;
		}
	}
	

	private void loadJar(String jarFileName) { 
				
		logger.logp(Level.CONFIG, this.getClass().getCanonicalName(), "loadJar", "", jarFileName);
		File fileLibsDir = getLibsDirectory();
		File fileLib = new File(fileLibsDir, jarFileName);
		// Jar names may contain subdirectories, so the parent is created first.
		fileLib.getParentFile().mkdirs();
		if (!fileLib.exists()) {
			try {
				downloadFileToLocalStorage ( sUrlDownloadRepository + jarFileName, fileLib);
			} catch (FileNotFoundException fnfe) {
				logger.log(Level.SEVERE, "jar file "+jarFileName+" not downloaded" , fnfe);
			} catch (IOException e) {
				logger.log(Level.SEVERE, "jar file "+jarFileName+" not downloaded" , e);
			}
			
		}		
		
		try {    	
			String sJarPath= fileLib.toURI().getPath();			
			// A jar requested again is not added to the loader a second time. Its URL is added
			// even when the download above failed.
			if (!myLoader.containsFile(sJarPath)) {
				myLoader.addFile(sJarPath);
				logger.log (Level.CONFIG, "jar: "+jarFileName+" added to ClassLoader");    		
			}
			
		} catch (MalformedURLException e) {			
			logger.log(Level.SEVERE, "jar: "+jarFileName+" not added to ClassLoader" , e);
		}  		
	}

	
	/**
	 * Copies the URL's content in 1024-byte chunks. On failure the partial file is deleted and the
	 * exception propagates. An empty result is also deleted and reported as FileNotFoundException,
	 * so a zero-length file is never left behind.
	 */
	private void downloadFileToLocalStorage(String urlString, File dest) throws IOException {		
		
		logger.logp(Level.INFO,  this.getClass().getCanonicalName(), "downloadFileToLocalStorage", "download from {0} to {1}", new Object[] {urlString, dest});
		
		URL url  = new URL(urlString);
		int read  ;
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		boolean bDownloaded = false;
		try {
			in  = new BufferedInputStream(url.openStream(), 1024);
			out = new BufferedOutputStream(new FileOutputStream(dest));		
			byte[] buffer = new byte[1024];
			while((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			out.flush();
			bDownloaded = true;

		} finally {
			// `out` or `in` is still null if opening failed; these catches absorb the resulting
			// exception.
			try {		
				out.close();
			} catch (Exception e) {}

			try {	
				in.close();
			} catch (Exception e) {}			
			if (!bDownloaded) dest.delete();
		}

		if (dest.length()==0) {			
			logger.severe("Jar not found on server side : " + urlString);			
			dest.delete();
			throw new FileNotFoundException();
		}
	}
	
	private void notifyProgession(ProgressionBean pb) {
		logger.logp(Level.CONFIG, this.getClass().getCanonicalName(), "notifyProgession" ,"", pb);
		// Listeners run synchronously on the loading thread, in the order they were added.
		for (ProgressionListener pl : lstProgressionListener) {
			pl.onProgressionNotified(pb);
		}
	}
	
	@Override
	public void addProgressionListener(ProgressionListener pl) {
		lstProgressionListener.add(pl);
	}
	
	@Override
	public void removeProgressionListener(ProgressionListener pl) {
		lstProgressionListener.remove(pl);
	}

}

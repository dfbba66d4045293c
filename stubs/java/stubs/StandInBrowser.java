/*
 * Stands in for the web browser that hosts the client's login page applet (unnamed.LogoutApplet):
 * no browser here runs applets. It does what the page's host does and no more: it gives the applet
 * its parameters (host and port point at the stand-in device on 127.0.0.1 unless given), puts it in
 * a window, calls init and start, and prints each page the applet asks it to open.
 *
 * Start: java -cp target/client.jar stubs.StandInBrowser [name=value ...]
 *        (parameters: host, port, productname, logoutmsg, serialnumber, sessionid, logoutfunction,
 *        switchosdfunction)
 */
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import unnamed.LogoutApplet;

@SuppressWarnings("removal")
public final class StandInBrowser implements AppletStub, AppletContext {
	public final Map<String, String> parameters = new HashMap<>();
	/** The pages the applet asked for, as "url target". */
	public final BlockingQueue<String> opened = new LinkedBlockingQueue<>();
	private final URL page;
	public final JFrame window = new JFrame();

	public StandInBrowser(Map<String, String> parameters) throws MalformedURLException {
		this.parameters.put("host", "127.0.0.1");
		this.parameters.put("port", "9509");
		this.parameters.putAll(parameters);
		this.page = new URL("http://" + this.parameters.get("host") + "/index.htm");
		this.window.setTitle(this.page.toString());
		this.window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	/** Loads the page: the applet gets this stub, joins the window, and is started. */
	public void open(Applet applet) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			applet.setStub(this);
			this.window.add(applet);
			applet.init();
			applet.start();
			this.window.pack();
			this.window.setVisible(true);
		});
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> parameters = new HashMap<>();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			parameters.put(arg.substring(0, eq), arg.substring(eq + 1));
		}
		new StandInBrowser(parameters).open(new LogoutApplet());
	}

	public void showDocument(URL url, String target) {
		System.out.println("browser: open " + url + " in " + target);
		this.opened.add(url + " " + target);
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public String getParameter(String name) {
		return this.parameters.get(name);
	}

	public URL getDocumentBase() {
		return this.page;
	}

	public URL getCodeBase() {
		return this.page;
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public boolean isActive() {
		return true;
	}

	public void appletResize(int width, int height) {
	}

	public void showStatus(String status) {
		System.out.println("browser: status " + status);
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.emptyEnumeration();
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}

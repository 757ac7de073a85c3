// STAND-IN: a plain stand-in for a web browser's applet support, not a browser.
// It reads a page's first <applet> tag and its <param> tags, shows the applet in
// a window with a status line under it, serves getImage relative to the page,
// calls init() and start() (stop() and destroy() when the window closes), and
// prints each showDocument request on standard output in place of navigating.
// Usage: java -cp target/classes stubs/AppletViewer.java PAGE.html

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the page's first applet from its code attribute, with its size and its case-insensitive
 * parameters, and serves as both its stub and its context until the window closes.
 */
@SuppressWarnings("removal")
public class AppletViewer extends Frame implements AppletStub, AppletContext {
	static final Pattern	PATTERN_APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static final Pattern	PATTERN_PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	static final Pattern	PATTERN_ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	URL						m_urlPage;
	HashMap<String, String>	m_params = new HashMap<String, String>();
	public Applet			m_applet;
	public Label			m_labelStatus = new Label(" ");

	public AppletViewer(String sPage) throws Exception {
		super(sPage);
		File file = new File(sPage);
		m_urlPage = file.toURI().toURL();

		Matcher matcher = PATTERN_APPLET.matcher(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"));
		if (!matcher.find()) {
			throw new IllegalArgumentException("no <applet> tag in " + sPage);
		}
		HashMap<String, String> attributes = parseAttributes(matcher.group(1));
		Matcher matcherParam = PATTERN_PARAM.matcher(matcher.group(2));
		while (matcherParam.find()) {
			HashMap<String, String> param = parseAttributes(matcherParam.group(1));
			if (param.get("name") != null) {
				// Browsers match parameter names without regard to case.
				m_params.put(param.get("name").toLowerCase(), param.get("value"));
			}
		}

		String sCode = attributes.get("code").replaceFirst("\\.class$", "");
		m_applet = (Applet) Class.forName(sCode).getDeclaredConstructor().newInstance();
		m_applet.setStub(this);
		m_applet.setPreferredSize(new Dimension(Integer.parseInt(attributes.get("width")), Integer.parseInt(attributes.get("height"))));

		add(m_applet, BorderLayout.CENTER);
		add(m_labelStatus, BorderLayout.SOUTH);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				m_applet.stop();
				m_applet.destroy();
				dispose();
				System.exit(0);
			}
		});
		pack();
		setVisible(true);

		m_applet.init();
		m_applet.start();
	}

	private static HashMap<String, String> parseAttributes(String sTag) {
		HashMap<String, String> attributes = new HashMap<String, String>();
		Matcher matcher = PATTERN_ATTRIBUTE.matcher(sTag);
		while (matcher.find()) {
			String sValue = matcher.group(2) != null ? matcher.group(2) : matcher.group(3) != null ? matcher.group(3) : matcher.group(4);
			attributes.put(matcher.group(1).toLowerCase(), sValue);
		}
		return attributes;
	}

	public static void main(String [] args) throws Exception {
		new AppletViewer(args [0]);
	}

	// AppletStub:
	public boolean isActive() {
		// Always true here, whereas a browser reports an applet active only between start() and
		// stop().
		return true;
	}

	public URL getDocumentBase() {
		return m_urlPage;
	}

	public URL getCodeBase() {
		// Gives the page URL itself, not the directory a browser uses as code base when none is
		// set.
		return m_urlPage;
	}

	public String getParameter(String sName) {
		return m_params.get(sName.toLowerCase());
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int nWidth, int nHeight) {
	}

	// AppletContext:
	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public void showStatus(String sStatus) {
		m_labelStatus.setText(sStatus);
	}

	public void showDocument(URL url) {
		System.out.println("showDocument " + url);
	}

	public void showDocument(URL url, String sTarget) {
		System.out.println("showDocument " + url + " " + sTarget);
	}

	public AudioClip getAudioClip(URL url) {
		// Always null here, where a browser returns a playable clip.
		return null;
	}

	public Applet getApplet(String sName) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return null;
	}

	public void setStream(String sKey, InputStream stream) {
	}

	public InputStream getStream(String sKey) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return null;
	}
}

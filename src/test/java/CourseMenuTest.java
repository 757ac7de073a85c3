/*
 * Tests CourseMenu end to end. Each case writes an HTML page carrying applet params, loads it in
 * AppletViewer and waits for start-up to finish. It then dispatches synthetic mouse events to the
 * applet and checks three results: the viewer's status label, the showDocument lines captured from
 * System.out, and screen pixels grabbed with Robot. The fields m_viewer, m_applet and m_output are
 * set up and torn down around every test. load closes any earlier viewer, so one test can load
 * several pages in turn. Every helper reads m_applet, so load must run first. After each event the
 * helpers call settle, so assertions see a finished frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Loads CourseMenu from pages through the stand-in host in stubs/, as a browser
// would, and drives it with the mouse events that the applet receives.
public class CourseMenuTest {
	static final String		HEADER = "../../example/courses.gif";			// 22 pixels high
	static final String		HEADER_HIGHLIGHT = "../../example/courses_hi.gif";
	static final String		HEADER_2 = "../../example/staff.gif";
	/**
	 * These colours are expected at pixel (175, 11), the middle row of the first 22-pixel header,
	 * and at (175, 33), the middle row of a second header stacked right below it.
	 */
	static final Color		COLOR_HEADER = new Color(51, 102, 153);
	static final Color		COLOR_HEADER_HIGHLIGHT = new Color(204, 51, 0);
	static final Color		COLOR_HEADER_2 = new Color(51, 102, 51);

	AppletViewer			m_viewer;
	CourseMenu				m_applet;
	/**
	 * Collects everything printed during a test, including the host's showDocument lines that job6
	 * and later tests compare.
	 */
	ByteArrayOutputStream	m_output = new ByteArrayOutputStream();
	/**
	 * Kept so close can put the real stream back after the test.
	 */
	PrintStream				m_stdout = System.out;

	@Before
	public void captureOutput() {
		// Autoflush makes each println reach the buffer at once, so output() is complete when it
		// is read.
		System.setOut(new PrintStream(m_output, true));
	}

	@After
	public void close() {
		// Restored first, so the real stream comes back even if closing the viewer throws.
		System.setOut(m_stdout);
		closeViewer();
	}

	void closeViewer() {
		if (m_viewer != null) {
			// The applet is stopped before disposal so its animation thread ends. job9 shows that
			// stop lets the thread die.
			m_applet.stop();
			m_viewer.dispose();
			// Clearing the field makes a second call do nothing, since both load and close call
			// this.
			m_viewer = null;
		}
	}

	// Writes a page with these <param> names and values, loads it and waits for start-up to end.
	void load(String... params) throws Exception {
		closeViewer();
		// Every page starts with a speed param. A test that passes its own speed adds a second
		// speed param after this one.
		StringBuilder sPage = new StringBuilder("<html><body>\n<applet code=\"CourseMenu.class\" width=\"200\" height=\"300\">\n<param name=\"speed\" value=\"10000\">\n");
		// params come in name, value pairs. An odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < params.length; i += 2) {
			sPage.append("<param name=\"" + params [i] + "\" value=\"" + params [i + 1] + "\">\n");
		}
		sPage.append("</applet>\n</body></html>\n");
		File file = new File("target/test-pages/page.html");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), sPage.toString().getBytes("UTF-8"));
		m_viewer = new AppletViewer(file.getPath());
		m_applet = (CourseMenu) m_viewer.m_applet;
		// Start-up ends either when init finishes or when the animation thread has died. The
		// second case is how a bad parameter ends it in job8.
		waitFor("start-up", () -> m_applet.m_bInitialized || !m_applet.m_threadAnim.isAlive());
		settle();
	}

	void waitFor(String sWhat, BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms for up to 10 seconds, then fails with a message naming sWhat.
		long lEnd = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + sWhat, System.currentTimeMillis() < lEnd);
			Thread.sleep(10);
		}
	}

	// Waits until the animation thread has no redraw left to do.
	void settle() throws InterruptedException {
		long lEnd = System.currentTimeMillis() + 5000;
		// Requires three samples in a row, about 180 ms, with m_bRedraw clear. Any redraw resets
		// the count to 0. After 5 seconds it gives up without failing.
		for (int nQuiet = 0; nQuiet < 3 && System.currentTimeMillis() < lEnd; ) {
			Thread.sleep(60);
			nQuiet = m_applet.m_bRedraw ? 0 : nQuiet + 1;
		}
	}

	void mouse(int nID, int x, int y) {
		// Modifiers are 0, click count is 1 and the event is no popup trigger. dispatchEvent hands
		// the event straight to the applet's handlers.
		m_applet.dispatchEvent(new MouseEvent(m_applet, nID, System.currentTimeMillis(), 0, x, y, 1, false));
	}

	void move(int x, int y) throws InterruptedException {
		mouse(MouseEvent.MOUSE_MOVED, x, y);
		settle();
	}

	void click(int x, int y) throws InterruptedException {
		// The move comes first so the applet sees the pointer over the spot before the press, as a
		// real mouse would deliver it.
		move(x, y);
		mouse(MouseEvent.MOUSE_PRESSED, x, y);
		settle();
	}

	void click(cmMenu menu) throws InterruptedException {
		// x 10, two pixels below the row's top edge m_nYmin, lands inside that menu's row.
		click(10, menu.m_nYmin + 2);
	}

	void moveTo(cmMenu menu) throws InterruptedException {
		move(10, menu.m_nYmin + 2);
	}

	/**
	 * Follows a path of item indices. For example, menu(0, 0, 0) is the first sub-item of the
	 * first item of the first menu, which a page declares as m1i1.1.
	 */
	cmMenu menu(int nMenu, int... items) {
		cmMenu menu = m_applet.m_menu [nMenu];
		for (int nItem : items) {
			menu = menu.m_menuItem [nItem];
		}
		return menu;
	}

	boolean isOpen(cmMenu menu) {
		return menu.m_nStatus == menu.STATE_OPEN;
	}

	String status() {
		return m_viewer.m_labelStatus.getText();
	}

	String output() {
		// Dropping carriage returns lets expected strings use plain \n whatever the line separator
		// is.
		return m_output.toString().replace("\r", "");
	}

	BufferedImage screen() throws Exception {
		// sync flushes pending drawing before the capture. The rectangle is the applet's on-screen
		// bounds, so image coordinates equal applet coordinates.
		Toolkit.getDefaultToolkit().sync();
		return new Robot().createScreenCapture(new Rectangle(m_applet.getLocationOnScreen(), m_applet.getSize()));
	}

	Color colorAt(BufferedImage image, int x, int y) {
		return new Color(image.getRGB(x, y));
	}

	// The x of the leftmost (or rightmost) pixel of this colour in rows y0 to y1 - 1, or -1 if there is none.
	int edge(BufferedImage image, Color color, int y0, int y1, boolean bRight) {
		int nEdge = -1;
		// For the leftmost edge, the outer loop stops after the first column with a match. For the
		// rightmost, it scans every column and keeps the last match. With matches at x 5 and 9,
		// these give 5 and 9.
		for (int x = 0; x < image.getWidth() && (bRight || nEdge < 0); x++) {
			for (int y = y0; y < y1; y++) {
				if (colorAt(image, x, y).equals(color)) {
					nEdge = x;
				}
			}
		}
		return nEdge;
	}

	int leftmost(BufferedImage image, Color color, int y0, int y1) {
		return edge(image, color, y0, y1, false);
	}

	@Test
	public void job1_menusFromPageAreStackedClosedAndKeepPageOrder() throws Exception {
		load("m1", HEADER + "," + HEADER_HIGHLIGHT, "m1i1", "First,http://localhost/1", "m1i2", "Second,http://localhost/2",
			"m2", HEADER_2, "m2i1", "Other,http://localhost/3");
		BufferedImage image = screen();
		assertEquals(COLOR_HEADER, colorAt(image, 175, 11));
		assertEquals(COLOR_HEADER_2, colorAt(image, 175, 33));
		// White at y 50, below both 22-pixel headers, shows that both menus start closed.
		assertEquals(Color.white, colorAt(image, 100, 50));

		click(10, 11);
		moveTo(menu(0, 0));
		assertEquals("http://localhost/1", status());
		moveTo(menu(0, 1));
		assertEquals("http://localhost/2", status());
		// While its menu is open, the first header is drawn with its highlight image.
		assertEquals(COLOR_HEADER_HIGHLIGHT, colorAt(screen(), 175, 11));
	}

	@Test
	public void job2_textHeadersDrawTheTextInLinesAndHighlightWhenOpen() throws Exception {
		// "WW|WW" splits into two lines and m2 adds one, so green must fill three line heights and
		// nothing below them.
		load("headerStringColor", "#00FF00", "headerStringHighlight", "#0000FF", "fontSizeHeader", "20", "fontAdvanceHeader", "10", "antialias", "false",
			"m1", "WW|WW", "m1i1", "Item,http://localhost/1", "m2", "WW");
		FontMetrics fm = m_applet.getFontMetrics(new Font("Helvetica", Font.BOLD, 20));
		int nLine = fm.getHeight();
		BufferedImage image = screen();
		assertTrue(leftmost(image, Color.green, 0, nLine) >= 0);
		assertTrue(leftmost(image, Color.green, nLine, 2 * nLine) >= 0);
		assertTrue(leftmost(image, Color.green, 2 * nLine, 3 * nLine) >= 0);
		assertEquals(-1, leftmost(image, Color.green, 3 * nLine, 300));
		// The first line's rightmost green pixel must lie at least five pixels beyond the plain
		// width of WW.
		assertTrue(edge(image, Color.green, 0, nLine, true) >= fm.stringWidth("WW") + 5);

		click(10, 5);
		image = screen();
		// Once open, both lines of the first header turn from green to blue.
		assertEquals(-1, leftmost(image, Color.green, 0, 2 * nLine));
		assertTrue(leftmost(image, Color.blue, 0, 2 * nLine) >= 0);
	}

	@Test
	public void job3_lookComesFromParameters() throws Exception {
		// itemColor is given as nine digits here, and the asserts expect those items to be drawn
		// in red.
		load("bgColor", "#FFFF00", "itemColor", "255000000", "itemColorBlurb", "#0000FF", "indentation", "30", "fontSize", "16", "fontLeading", "20",
			"m1", HEADER, "m1i1", "Item|blurb,http://localhost/1", "m1i2", "Next,http://localhost/2");
		click(10, 11);
		FontMetrics fm = m_applet.getFontMetrics(new Font("Helvetica", Font.PLAIN, 16));
		// One item row is the font's ascent plus descent plus the fontLeading of 20.
		int nItemHeight = fm.getAscent() + fm.getDescent() + 20;
		BufferedImage image = screen();
		assertEquals(Color.yellow, colorAt(image, 195, 100));
		// Item rows start at y 22, right under the header image. With indentation 30, the red text
		// must begin between x 30 and 39.
		int nTextLeft = leftmost(image, Color.red, 22, 22 + nItemHeight);
		assertTrue("text at " + nTextLeft, nTextLeft >= 30 && nTextLeft < 40);
		// The blue blurb sits on the same row, more than 20 pixels right of where the item text
		// starts.
		assertTrue(leftmost(image, Color.blue, 22, 22 + nItemHeight) > nTextLeft + 20);

		// Two pixels into the second row must hit the second item, which confirms the row height
		// worked out above.
		move(10, 22 + nItemHeight + 2);
		assertEquals("http://localhost/2", status());
	}

	@Test
	public void job4_itemUnderMouseIsHighlightedAndShowsItsURL() throws Exception {
		load("highlightColor", "#0000FF", "m1", HEADER, "m1i1", "First,http://localhost/1", "m1i2", "Second,http://localhost/2");
		click(10, 11);
		cmMenu first = menu(0, 0);
		cmMenu second = menu(0, 1);
		moveTo(second);
		assertEquals("http://localhost/2", status());
		BufferedImage image = screen();
		assertTrue(leftmost(image, Color.blue, second.m_nYmin, second.m_nYmax) >= 0);
		assertEquals(-1, leftmost(image, Color.blue, first.m_nYmin, first.m_nYmax));
		// The row that is not under the mouse keeps black text and no blue.
		assertTrue(leftmost(image, Color.black, first.m_nYmin, first.m_nYmax) >= 0);
	}

	@Test
	public void job5_clickOpensAnimatedAndClosesOpenSiblings() throws Exception {
		// The first item has a sub-item, and neither the second item nor m2i1 has a link.
		load("speed", "50", "m1", HEADER, "m1i1", "First|with sub-items", "m1i1.1", "Nested,http://localhost/n", "m1i2", "Second",
			"m2", HEADER_2, "m2i1", "Other");
		cmMenu menu1 = menu(0);
		move(10, 11);
		long lStart = System.currentTimeMillis();
		// No settle after the press, so the loop below can watch the menu while it opens.
		mouse(MouseEvent.MOUSE_PRESSED, 10, 11);
		boolean bPartlyOpen = false;
		while (!isOpen(menu1) && System.currentTimeMillis() < lStart + 10000) {
			// Set if any sample finds the menu only partly open.
			bPartlyOpen |= menu1.m_nPixelsOpen > 0 && menu1.m_nPixelsOpen < menu1.m_nItemPixels;
			Thread.sleep(10);
		}
		assertTrue(isOpen(menu1));
		assertTrue(bPartlyOpen);
		// At speed 50, opening must take at least 800 * m_nItemPixels / 50 ms. For 100 item
		// pixels, that is 1600 ms.
		assertTrue(System.currentTimeMillis() - lStart >= 800 * menu1.m_nItemPixels / 50);
		settle();

		click(menu(0, 0));
		assertTrue(isOpen(menu(0, 0)));
		moveTo(menu(0, 0, 0));
		assertEquals("http://localhost/n", status());

		click(menu(1));
		// Opening the second menu must close the first.
		waitFor("the sibling to close", () -> menu1.m_nStatus == menu1.STATE_CLOSED);
		assertTrue(isOpen(menu(1)));

		mouse(MouseEvent.MOUSE_EXITED, -1, -1);
		waitFor("leaving the applet to close the menu", () -> menu(1).m_nStatus == menu1.STATE_CLOSED);
	}

	@Test
	public void job6_clickOnLinkAsksHostToShowItInItsTarget() throws Exception {
		// Covers four link forms: an item with its own _blank target, one that falls back to
		// defaultTarget, one relative to the page, and a header link whose image field is empty.
		load("defaultTarget", "main", "m1", HEADER, "m1i1", "Own target,http://localhost/1,_blank", "m1i2", "Default target,http://localhost/2",
			"m1i3", "Relative to the page,algebra.html", "m2", HEADER_2 + ",,http://localhost/3,_top");
		click(10, 11);
		click(menu(0, 0));
		click(menu(0, 1));
		click(menu(0, 2));
		click(menu(1));
		// Lines must appear in click order, with each target after the URL.
		assertEquals("showDocument http://localhost/1 _blank\nshowDocument http://localhost/2 main\nshowDocument "
			+ new File("target/test-pages/algebra.html").toURI().toURL() + " main\nshowDocument http://localhost/3 _top\n", output());
	}

	@Test
	public void job7_rolloverOpensWhileOverHeaderAndLeavingClosesAll() throws Exception {
		load("rollover", "true", "m1", HEADER, "m1i1", "First,http://localhost/1",
			"m2", HEADER_2 + ",,http://localhost/2", "m2i1", "Other,http://localhost/3");
		// With rollover, hovering over the header opens it without a click.
		move(10, 11);
		assertTrue(isOpen(menu(0)));
		moveTo(menu(0, 0));
		assertTrue(isOpen(menu(0)));

		moveTo(menu(1));
		waitFor("the menu left behind to close", () -> menu(0).m_nStatus == menu(0).STATE_CLOSED);
		assertTrue(isOpen(menu(1)));
		click(menu(1));
		// No target and no defaultTarget here, so the line holds only the URL.
		assertEquals("showDocument http://localhost/2\n", output());

		mouse(MouseEvent.MOUSE_EXITED, -1, -1);
		waitFor("leaving the applet to close the menu", () -> menu(1).m_nStatus == menu(1).STATE_CLOSED);
	}

	@Test
	public void job8_badParameterStopsStartupWithError() throws Exception {
		// Each row holds a param name, a bad value and the status text expected for it.
		String [][] bad = {
			{"fontSize", "0", "fontSize parameter error"},
			{"fontSizeBlurb", "0", "fontSizeBlurb parameter error"},
			{"fontSizeHeader", "0", "fontSizeHeader parameter error"},
			{"fontStyle", "HEAVY", "fontStyle parameter error"},
			{"fontStyleBlurb", "HEAVY", "fontStyleBlurb parameter error"},
			{"fontStyleHeader", "HEAVY", "fontStyleHeader parameter error"},
			{"highlightColor", "25500", "highlightColor parameter error"},
			{"indentation", "-1", "Negative indentation not allowed"},
		};
		for (String [] param : bad) {
			load(param [0], param [1], "m1", HEADER);
			assertFalse(param [0], m_applet.m_bInitialized);
			// Polled, because the status text may appear after the thread has ended.
			waitFor(param [2], () -> param [2].equals(status()));
			// The error is also drawn: some red pixel must lie in rows 130 to 149.
			assertTrue(leftmost(screen(), Color.red, 130, 150) >= 0);
		}
	}

	@Test
	public void job9_hostStartStartsAndStopStopsTheAnimation() throws Exception {
		load("m1", HEADER, "m1i1", "First,http://localhost/1");
		// Kept, because m_threadAnim is read again after start.
		Thread thread = m_applet.m_threadAnim;
		assertTrue(thread.isAlive());
		m_applet.stop();
		thread.join(5000);
		assertFalse(thread.isAlive());

		m_applet.start();
		assertTrue(m_applet.m_threadAnim.isAlive());
		click(10, 11);
		assertTrue(isOpen(menu(0)));
	}

	@Test
	public void missingFieldsTakeDefaultsAndBadOrTargetlessLinks() throws Exception {
		// Covers trailing empty fields, an item without a link, an empty text, an unknown scheme
		// and an empty target.
		load("StopOnSelect", "true", "m1", HEADER + ",,,", "m1i1", "No link", "m1i2", ",http://localhost/2,,",
			"m1i3", "Bad,nosuch://localhost/3", "m1i4", "No target,http://localhost/4,");
		click(10, 11);
		assertTrue(isOpen(menu(0)));
		assertEquals(COLOR_HEADER, colorAt(screen(), 175, 11));

		click(menu(0, 0));
		moveTo(menu(0, 1));
		assertEquals("http://localhost/2", status());
		// An item with empty text is shown as "(???)".
		assertEquals("(???)", menu(0, 1).m_sText);
		click(menu(0, 2));
		assertEquals("Bad URL", status());
		// A bad URL only sets the status. It sends nothing to the host and leaves the animation
		// running.
		assertEquals("", output());
		assertTrue(m_applet.m_threadAnim.isAlive());

		Thread thread = m_applet.m_threadAnim;
		click(menu(0, 3));
		assertEquals("showDocument http://localhost/4\n", output());
		thread.join(5000);
		assertFalse("StopOnSelect ends the animation", thread.isAlive());
	}

	@Test
	public void openNestedMenuClosesBeforeItsOwnerWhenASiblingOpens() throws Exception {
		load("speed", "100", "m1", HEADER, "m1i1", "First", "m1i1.1", "Nested", "m1i1.2", "Nested too", "m2", HEADER_2, "m2i1", "Other");
		click(10, 11);
		click(menu(0, 0));
		cmMenu owner = menu(0);
		cmMenu nested = menu(0, 0);
		assertTrue(isOpen(owner) && isOpen(nested));

		moveTo(menu(1));
		// The press is sent without settle so the loop can watch the closing frames.
		mouse(MouseEvent.MOUSE_PRESSED, 10, menu(1).m_nYmin + 2);
		long lEnd = System.currentTimeMillis() + 10000;
		// The nested menu is closed in the same frame as, and before, its owner starts closing.
		while (owner.m_nStatus != owner.STATE_CLOSED && System.currentTimeMillis() < lEnd) {
			if (!isOpen(owner)) {
				assertEquals(nested.STATE_CLOSED, nested.m_nStatus);
			}
			Thread.sleep(5);
		}
		assertEquals(owner.STATE_CLOSED, owner.m_nStatus);
		assertEquals(nested.STATE_CLOSED, nested.m_nStatus);
		waitFor("the sibling to open", () -> isOpen(menu(1)));
	}

	@Test
	public void headerImageThatCannotLoadEndsTheMenus() throws Exception {
		load("m1", HEADER, "m2", "missing.gif", "m3", HEADER_2);
		assertTrue(m_applet.m_bInitialized);
		BufferedImage image = screen();
		assertEquals(COLOR_HEADER, colorAt(image, 175, 11));
		// White at y 33 shows that nothing is drawn from the header that failed to load, or from
		// any menu after it.
		assertEquals(Color.white, colorAt(image, 175, 33));
	}

	@Test
	public void textHeaderIsSmoothedUnlessAntialiasIsFalse() throws Exception {
		for (String sAntialias : new String [] {"true", "false"}) {
			load("headerStringColor", "#000000", "fontSizeHeader", "20", "antialias", sAntialias, "m1", "WAVE");
			BufferedImage image = screen();
			boolean bShaded = false;
			// Any pixel in the top-left 100 by 20 area that is neither black nor white counts as
			// smoothing.
			for (int x = 0; x < 100; x++) {
				for (int y = 0; y < 20; y++) {
					Color color = colorAt(image, x, y);
					bShaded |= !color.equals(Color.black) && !color.equals(Color.white);
				}
			}
			assertEquals("antialias " + sAntialias, sAntialias.equals("true"), bShaded);
		}
	}
}

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.net.URL;

/**
 * Menu applet configured entirely from applet parameters. Initialization and all drawing run on
 * its own animation thread.
 */
public class CourseMenu extends Applet implements Runnable {
	// Main window:
	int						m_nWindowWidth;
	int						m_nWindowHeight;
	Image					m_imageBuffer;
	String					m_stringError;

	// Background:
	public Color			m_colorBackground = Color.white;

	// Font attributes:
	public Font				m_fontMenuItem;				// Menu items
	public Font				m_fontBlurb;				// Blurb fields

	// Leading:
	public int				m_nItemHeight;				// Line separation
	public int				m_nItemBaseline;			// Baseline offset

	// Left margin indentation:
	public int				m_nMargin;

	// Colors:
	public Color			m_colorNormal = Color.black;
	public Color			m_colorHighlight = Color.red;
	public Color			m_colorNormalBlurb = Color.black;
	public Color			m_colorHighlightBlurb = Color.red;

	// Speed of menu opening and closing:
	public double			m_dVelocity = 90.0;

	// Animation:
	Thread					m_threadAnim;
	public long				m_lLatestTime;

	// Update scheme:
	public boolean			m_bRedraw;
	boolean					m_bInitialized;

	// Target:
	String					m_sDefaultTarget;

	// Mouse position:
	public int				m_nMouseX;
	public int				m_nMouseY;
	public boolean			m_bMouseInWindow;
	public boolean			m_bMouseMoved;
	/**
	 * Set by the mouse handlers and cleared by run() after it copies it to m_bMouseMoved.
	 */
	public boolean			m_bMouseMoveSwitch;

	// Menu attributes:
	public boolean			m_bTopLevelRollover;
	public boolean			m_bStopOnSelect;

	// Menu lists:
	int						m_nMenus;
	/**
	 * The same top-level menus in parameter order, m_nMenus long.
	 */
	cmMenu					m_menu [];
	/**
	 * Top-level menus linked through m_menuNext, newest first.
	 */
	public cmMenu			m_menuChain;
	public cmMenu			m_menuSelected;
	cmMenu					m_menuCurrent;

	public void start() {
		if (m_threadAnim == null) {
			m_threadAnim = new Thread(this);
			m_threadAnim.start();
		}
	}

	/**
	 * Clearing the reference lets a later start() create a new thread, which skips initialization
	 * once it is done.
	 */
	public void stop() {
		if (m_threadAnim != null) {
			m_threadAnim.stop();
			m_threadAnim = null;
		}
	}

	/**
	 * Splits at each separator and trims each field.
	 */
	private String [] parseString (String sSource, String sSeps) throws StringIndexOutOfBoundsException {
		int index = 0;
		int count = 0;
		String sOut [];

		// Count the number of separators.
		while (true) {
			// Searching resumes one character past each hit, so counting assumes single-character
			// separators.
			index = sSource.indexOf(sSeps, index);
			if (index < 0) {
				break;
			}
			count++;
			index++;
		}

		// It requires [count + 1] elements to store strings surrounded by [count] separator chars.
		count++;
		// count separators give count + 1 fields. Example: "a, b,c" gives {"a", "b", "c"}.
		sOut = new String [count];

		// Now break the string at the separators.
		index = 0;
		int indexSeps = 0;
		for (int i = 0; i < count; i++) {
			indexSeps = sSource.indexOf(sSeps, index);
			if (indexSeps < 0) {
				// The text after the last separator becomes the final field. A trailing separator
				// yields an empty string, not null.
				sOut [i] = sSource.substring(index).trim();
				break;
			}
			else {
				sOut [i] = sSource.substring(index, indexSeps).trim();
				index = indexSeps + 1;

				// Do not parse past the end of the string.
				if (indexSeps >= sSource.length()) {
					break;
				}
			}
		}

		return sOut;
	}

	private void draw() {
		Graphics g;
		int y0 = 0;
		cmMenu menuScan;

		// Cleared before the pass, so if no menu sets it during drawing, the status line is
		// blanked.
		m_menuSelected = null;
		g = m_imageBuffer.getGraphics();
		
		g.setFont(m_fontMenuItem );
		
		g.setColor(m_colorBackground);
		g.fillRect(0, 0, m_nWindowWidth, m_nWindowHeight);
		
		for (int i = 0; i < m_nMenus; i++) {
			menuScan = m_menu [i];
			// Each top-level menu starts where the previous one ended.
			y0 = menuScan.draw(y0, g);
		}
		
		g.dispose();
		
		// The frame is finished offscreen and copied in one call, so the window never shows a
		// half-drawn frame.
		g = getGraphics();
		g.drawImage(m_imageBuffer, 0, 0, null);
		g.dispose();
		
		// Status line:
		m_menuCurrent = m_menuSelected;
		if (m_menuCurrent != null) {
			showStatus(m_menuCurrent.m_sURL);
		}
		else {
			showStatus(" ");
		}
	}

	public boolean mouseExit (Event event, int x, int y) {
		m_bMouseInWindow = false;
		m_bMouseMoveSwitch = true;
		m_bRedraw = true;
		// -1 lies outside the window, so no item is under the pointer.
		m_nMouseX = -1;
		m_nMouseY = -1;
		return true;
	}

	public boolean mouseMove(Event event, int x, int y) {
		m_bMouseInWindow = true;
		// Picked up by run(), which turns it into m_bMouseMoved for exactly one draw.
		m_bMouseMoveSwitch = true;
		m_bRedraw = true;
		m_nMouseX = x;
		m_nMouseY = y;
		return true;
	}

	private void initialization() {
		Graphics g;
		String sParam;
		Double dParam;
		FontMetrics fm;
		Dimension d;
		MediaTracker mt = new MediaTracker(this);
		int nImageID = 0;

		// Display parameters:
		String sFontName = null;
		String sFontNameBlurb = null;
		String sFontNameHeader = null;
		int nFontStyle = Font.PLAIN;
		int nFontStyleBlurb = Font.PLAIN;
		int nFontStyleHeader = Font.BOLD;
		int nFontSize = 11;
		int nFontSizeBlurb = 11;
		int nFontSizeHeader = 14;
		int nFontLeading = 0, nFontAdvance = 0;
		int nFontHeight = 0, nFontAscent = 0, nFontDescent = 0;
		int nFontHeightBlurb = 0, nFontAscentBlurb = 0, nFontDescentBlurb = 0;
		boolean bLeadingSet = false;
		boolean bAntialias = false;
		Color colorHeader = Color.black;
		Color colorHeaderHighlight = Color.black;
		double dSpeed = 0.0;
		boolean bSpeedSet = false;
		boolean bCustomHeader = false;		// True if some custom header params are set.

		String sMenu = null;
		String sFields [] = null;

		String sURL = null;
		String sTarget = null;

		// Will hold top level menus temporarily:
		cmMenu menu = null;

		Image imageEnabled = null;
		Image imageHighlight = null;

		// Get the window boundaries.
		d = size();
		m_nWindowWidth = d.width;
		m_nWindowHeight = d.height;

		// Create an offscreen drawing surface.
		m_imageBuffer = createImage(m_nWindowWidth, m_nWindowHeight);
		g = m_imageBuffer.getGraphics();

		// Get the default target.
		m_sDefaultTarget = getParameter("defaultTarget");

		// Initialize the background color.
		sParam = getParameter("bgColor");
		if (sParam != null) {
			m_colorBackground = parseColorParam(sParam);
			if (m_colorBackground == null) {
				// Each early return leaves m_bInitialized false, so run() stops and paint() shows
				// this message.
				m_stringError = new String("bgColor parameter error");
				return;
			}
		}
		
		// Initialize the menu item font.
		
		sFontName = getParameter("fontName");
		if (sFontName == null) {
			sFontName = new String("Helvetica");
		}

		sFontNameBlurb = getParameter("fontNameBlurb");
		if (sFontNameBlurb == null) {
			sFontNameBlurb = sFontName;
		}
		sParam = getParameter("fontSize");
		if (sParam != null) {
			nFontSize = Integer.parseInt(sParam);
		}
		if (nFontSize < 1) {
			m_stringError = new String("fontSize parameter error");
			return;
		}
		sParam = getParameter("fontSizeBlurb");
		nFontSizeBlurb = nFontSize;
		if (sParam != null) {
			nFontSizeBlurb = Integer.parseInt(sParam);
		}
		if (nFontSizeBlurb < 1) {
			m_stringError = new String("fontSizeBlurb parameter error");
			return;
		}
		
		// Leading value, if present:
		sParam = getParameter("fontLeading");
		if (sParam != null) {
			bLeadingSet = true;
			nFontLeading = Integer.parseInt(sParam);
		}
		
		// Style:
		sParam = getParameter("fontStyle");
		if (sParam != null) {
			// -1 marks "not recognised". Only the single styles PLAIN, BOLD and ITALIC are
			// accepted, case-insensitively.
			nFontStyle = -1;
			if (sParam.equalsIgnoreCase("PLAIN")) {
				nFontStyle = Font.PLAIN;
			}
			if (sParam.equalsIgnoreCase("BOLD")) {
				nFontStyle = Font.BOLD;
			}
			if (sParam.equalsIgnoreCase("ITALIC")) {
				nFontStyle = Font.ITALIC;
			}
			if (nFontStyle < 0) {
				m_stringError = new String("fontStyle parameter error");
				return;
			}
		}

		sParam = getParameter("fontStyleBlurb");
		// Blurb settings default to the menu item settings when absent.
		nFontStyleBlurb = nFontStyle;
		if (sParam != null) {
			nFontStyleBlurb = -1;
			if (sParam.equalsIgnoreCase("PLAIN")) {
				nFontStyleBlurb = Font.PLAIN;
			}
			if (sParam.equalsIgnoreCase("BOLD")) {
				nFontStyleBlurb = Font.BOLD;
			}
			if (sParam.equalsIgnoreCase("ITALIC")) {
				nFontStyleBlurb = Font.ITALIC;
			}
			if (nFontStyleBlurb < 0) {
				m_stringError = new String("fontStyleBlurb parameter error");
				return;
			}
		}

		m_fontMenuItem = new Font(sFontName, nFontStyle, nFontSize);
		m_fontBlurb = new Font(sFontNameBlurb, nFontStyleBlurb, nFontSizeBlurb);

		g.setFont(m_fontMenuItem);
		fm = g.getFontMetrics();
		nFontHeight = fm.getHeight();
		nFontAscent = fm.getAscent();
		nFontDescent = fm.getDescent();
		g.setFont(m_fontBlurb);
		fm = g.getFontMetrics();
		nFontHeightBlurb = fm.getHeight();
		nFontAscentBlurb = fm.getAscent();
		nFontDescentBlurb = fm.getDescent();

		// The taller of the two fonts decides the line height and baseline.
		if (nFontHeight > nFontHeightBlurb) {
			if (!bLeadingSet) {
				m_nItemHeight = nFontHeight;
			}
			else {
				// With an explicit leading, the font's own leading is replaced. Example: ascent
				// 11, descent 3, fontLeading 2 gives a line height of 16.
				m_nItemHeight = nFontAscent + nFontDescent + nFontLeading;
			}
			// The baseline always comes from the same font that decided the height.
			m_nItemBaseline = nFontAscent;
		}
		else {
			if (!bLeadingSet) {
				m_nItemHeight = nFontHeightBlurb;
			}
			else {
				m_nItemHeight = nFontAscentBlurb + nFontDescentBlurb + nFontLeading;
			}
			m_nItemBaseline = nFontAscentBlurb;
		}

		// Initialize the header font, if present.
		sFontNameHeader = getParameter("fontNameHeader");
		if (sFontNameHeader == null) {
			sFontNameHeader = new String("Helvetica");
		}
		else {
			bCustomHeader = true;
		}
		sParam = getParameter("fontSizeHeader");
		if (sParam != null) {
			nFontSizeHeader = Integer.parseInt(sParam);
			bCustomHeader = true;
		}
		if (nFontSizeHeader < 1) {
			m_stringError = new String("fontSizeHeader parameter error");
			return;
		}
		sParam = getParameter("fontStyleHeader");
		if (sParam != null) {
			nFontStyleHeader = -1;
			if (sParam.equalsIgnoreCase("PLAIN")) {
				nFontStyleHeader = Font.PLAIN;
			}
			if (sParam.equalsIgnoreCase("BOLD")) {
				nFontStyleHeader = Font.BOLD;
			}
			if (sParam.equalsIgnoreCase("ITALIC")) {
				nFontStyleHeader = Font.ITALIC;
			}
			if (nFontStyleHeader < 0) {
				m_stringError = new String("fontStyleHeader parameter error");
				return;
			}
			bCustomHeader = true;
		}
		sParam = getParameter("fontLeadingHeader");
		// nFontLeading is reused for the header from here on. The item line height above was
		// already computed from the fontLeading value.
		nFontLeading = 0;
		if (sParam != null) {
			nFontLeading = Integer.parseInt(sParam);
			bCustomHeader = true;
		}

		sParam = getParameter("fontAdvanceHeader");
		nFontAdvance = 0;
		if (sParam != null) {
			nFontAdvance = Integer.parseInt(sParam);
			bCustomHeader = true;
		}

		// Parse headerStringColor and headerStringHighlight parameters.
		sParam = getParameter("headerStringColor");
		colorHeader = Color.black;
		if (sParam != null) {
			colorHeader = parseColorParam(sParam);
			if (colorHeader == null) {
				m_stringError = new String("headerStringColor parameter error");
				return;
			}
			bCustomHeader = true;
		}
		sParam = getParameter("headerStringHighlight");
		colorHeaderHighlight = colorHeader;
		if (sParam != null) {
			colorHeaderHighlight = parseColorParam(sParam);
			if (colorHeaderHighlight == null) {
				m_stringError = new String("headerStringHighlight parameter error");
				return;
			}
			bCustomHeader = true;
		}

		Font fontHeader = null;

		// Setting any header parameter switches every top-level menu from loaded image strips to
		// images rendered from the label text.
		if (bCustomHeader) {
			fontHeader = new Font(sFontNameHeader, nFontStyleHeader, nFontSizeHeader);

			// Draw a test letter into a 40 x 40 pixel image.
			int nSize = 40;

			// The test letter uses the header font, because only header images are ever smoothed.
			Image imageTestScan = createImage(nSize, nSize);
			Graphics gTestScan = imageTestScan.getGraphics();
			gTestScan.setColor(Color.white);
			gTestScan.fillRect(0, 0, nSize, nSize);
			gTestScan.setFont(fontHeader);
			gTestScan.setColor(Color.black);
			gTestScan.drawString("M", 0, nSize / 2);
			gTestScan.dispose();

			// Grab the pixel values.
			PixelGrabber pixelgrabberTest = null;
			boolean bGrabError = false;
			boolean bUsable = true;
			int [] nPixels = new int [nSize * nSize];

			pixelgrabberTest = new PixelGrabber(imageTestScan, 0, 0, nSize, nSize, nPixels, 0, nSize);
			try {
				pixelgrabberTest.grabPixels();
			} catch (InterruptedException e) {
				;
			} catch (ArrayStoreException e) {
				bGrabError = true;
			}

			// TEST THE IMAGE: Is it shaded?
			// More than two distinct colors means the text is already smoothed.
			// This code will not determine if text images
			// really have the effect or not; it will only determine
			// if they look shaded.
			int nEffectTest = 0;
			int nColor1 = 0;
			int nColor2 = 0;
			
			// Scanning stops as soon as a third distinct color appears.
			for (int j = 0; j < nSize * nSize && nEffectTest <= 2; j++) {
				switch (nEffectTest) {
					case 0:
						nEffectTest = 1;
						nColor1 = nPixels [j];
						break;
					case 1:
						if (nPixels [j] != nColor1) {
							nEffectTest = 2;
							nColor2 = nPixels [j];
						}
						break;
					case 2:
						if (nPixels [j] != nColor1 && nPixels [j] != nColor2) {
							nEffectTest = 3;
						}
						break;
					default:
				}
			}
			
			// Own smoothing is enabled only when the test letter came out in at most two colors.
			// More colors means the platform already shades text.
			if (nEffectTest > 2 || bGrabError) {
				bUsable = false;
			}

			if (bUsable) {
				bAntialias = true;
			}

		}

		// Check for the antialias parameter.
		sParam = getParameter("antialias");
		// This parameter can only turn smoothing off, never force it on.
		if (sParam != null && sParam.equalsIgnoreCase("false")) {
			bAntialias = false;
		}

		// Initialize the X offset for the menu display.
		sParam = getParameter("indentation");
		// The indentation defaults to 5 pixels, and negative values are rejected.
		m_nMargin = 5;
		if (sParam != null) {
			m_nMargin = Integer.parseInt(sParam);
		}
		if (m_nMargin < 0) {
			m_stringError = new String("Negative indentation not allowed");
			return;
		}
		
		// Top-level rollover mode:
		sParam = getParameter("rollover");
		if (sParam != null && sParam.equalsIgnoreCase("true")) {
			m_bTopLevelRollover = true;
		}
		
		// Letting the applet stop animating as soon as the
		// user selects an item:
		sParam = getParameter("StopOnSelect");
		if (sParam != null && sParam.equalsIgnoreCase("true")) {
			m_bStopOnSelect = true;
		}

		// Get the rest of the colors.
		sParam = getParameter("itemColor");
		if (sParam != null) {
			m_colorNormal = parseColorParam(sParam);
			if (m_colorNormal == null) {
				m_stringError = new String("itemColor parameter error");
				return;
			}
		}
		sParam = getParameter("itemColorBlurb");
		m_colorNormalBlurb = m_colorNormal;
		if (sParam != null) {
			m_colorNormalBlurb = parseColorParam(sParam);
			if (m_colorNormalBlurb == null) {
				m_stringError = new String("itemColorBlurb parameter error");
				return;
			}
		}
		sParam = getParameter("highlightColor");
		if (sParam != null) {
			m_colorHighlight = parseColorParam(sParam);
			if (m_colorHighlight == null) {
				m_stringError = new String("highlightColor parameter error");
				return;
			}
		}
		sParam = getParameter("highlightColorBlurb");
		m_colorHighlightBlurb = m_colorHighlight;
		if (sParam != null) {
			m_colorHighlightBlurb = parseColorParam(sParam);
			if (m_colorHighlightBlurb == null) {
				m_stringError = new String("highlightColorBlurb parameter error");
				return;
			}
		}
		
		// Get the opening/closing velocity parameter:
		dParam = null;
		sParam = getParameter("speed");
		if (sParam != null) {
			bSpeedSet = true;
			try {
				dParam = Double.valueOf(sParam);
			} catch (NumberFormatException e) {
				// An unparsable speed is ignored, and dParam is not read. A negative speed is
				// ignored as well. Either way the default of 90.0 stays.
				bSpeedSet = false;
			}
		}
		if (bSpeedSet) {
			dSpeed = dParam.doubleValue();
			if (dSpeed >= 0) {
				m_dVelocity = dSpeed;
			}
		}
		
		// Collect the top-level menus and let them
		// recursively add their submenus.
		m_menuChain = null;
		m_nMenus = 0;

		while (true) {
			// Top-level menus are read as m1, m2, ... and reading stops at the first missing
			// number.
			sMenu = new String("m" + (m_nMenus + 1));
			sParam = getParameter(sMenu);
			
			if (sParam == null) {
				break;
			}
			
			// Parse the string at commas:
			try {
				sFields = parseString(sParam, ",");
			} catch (StringIndexOutOfBoundsException e1) {
				;
			}

			if (sFields.length < 1) {
				m_stringError = new String("Menu " + (m_nMenus + 1) + " param missing.");
				break;
			}

			if (sFields [0] == null) {
				m_stringError = new String("Menu " + (m_nMenus + 1) + " param error.");
				break;
			}
			
			imageEnabled = null;
			imageHighlight = null;

			// If we are using normal image strips, get the first
			// image for this menu and get it to load. Otherwise
			// render the header text with the custom font.
			if (!bCustomHeader) {
				nImageID++;
				imageEnabled = getImage(getDocumentBase(), sFields [0]);
				mt.addImage(imageEnabled, nImageID);
				// checkID(id, true) starts the load. Each image is waited for before the next menu
				// is read.
				while (mt.checkID(nImageID, true) == false) {
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e) {
					}
				}
				// Anything other than COMPLETE, including an error or an abort, rejects this menu
				// and stops reading further menus.
				if (mt.statusID(nImageID, true) != MediaTracker.COMPLETE) {
					m_stringError = new String("Menu " + (m_nMenus + 1) + " image error.");
					break;
				}
			}
			else {
				imageEnabled = createHeaderImage(sFields [0], colorHeader, m_colorBackground, g, fontHeader, nFontLeading, nFontAdvance);
				if (bAntialias) {
					imageEnabled = antialiasImage(imageEnabled);
				}
				// A separate highlight image is rendered only when the colors differ. Otherwise it
				// stays null.
				if (!colorHeader.equals(colorHeaderHighlight)) {
					imageHighlight = createHeaderImage(sFields [0], colorHeaderHighlight, m_colorBackground, g, fontHeader, nFontLeading, nFontAdvance);
					if (bAntialias) {
						imageHighlight = antialiasImage(imageHighlight);
					}
				}
			}

			// Load the optional highlight image (image strips only).
			if (sFields.length >= 2 && sFields [1] != null && sFields [1].length() > 1 && !bCustomHeader) {
				// Reached only without a custom header and when the second field is longer than
				// one character.
				nImageID++;
				imageHighlight = getImage(getDocumentBase(), sFields [1]);
				mt.addImage(imageHighlight, nImageID);
				while (mt.checkID(nImageID, true) == false) {
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e) {
					}
				}
				if (mt.statusID(nImageID, true) != MediaTracker.COMPLETE) {
					m_stringError = new String("Menu " + (m_nMenus + 1) + " highlight image error.");
					break;
				}
			}

			// Get the URL.
			sURL = null;
			// Fields are: label or image, highlight image, URL, target. An empty URL leaves the
			// menu without a link.
			if (sFields.length >= 3 && sFields [2] != null && sFields [2].length() > 0) {
				sURL = sFields [2];
			}
			sTarget = m_sDefaultTarget;
			if (sFields.length >= 4 && sFields [3] != null && sFields [3].length() > 0) {
				sTarget = sFields [3];
			}

			// Create this menu.
			menu = new cmMenu(imageEnabled, imageHighlight, sURL, sTarget, this);

			// Push it onto the chain of top-level menus.
			menu.m_menuNext = m_menuChain;
			m_menuChain = menu;
			m_nMenus++;

			// Get the submenu items.
			addSubmenuItems(menu, 1, sMenu, g);
			// Completed only after its whole submenu tree is attached.
			menu.complete();
		}
		
		// Now go through the chain and put the top levels into an array.
		m_menu = new cmMenu [m_nMenus];
		menu = m_menuChain;
		// The chain was built newest first, so filling from the end restores parameter order.
		// Example: m1, m2, m3 give the chain m3 -> m2 -> m1, and the array becomes [m1, m2, m3].
		for (int i = m_nMenus - 1; i >= 0; i--) {
			m_menu [i] = menu;
			menu = menu.m_menuNext;
		}
		
		// Initialize data:
		m_bInitialized = true;
		m_bRedraw = true;
	}

	public boolean mouseDown (Event event, int x, int y) {
		// Ignore clicks until initialization has finished.
		if (!m_bInitialized) {
			return true;
		}

		cmMenu menu = m_menuCurrent;
		String sURL = null;
		String sTarget = null;

		if (menu != null) {
			// Items with children toggle open or closed. In rollover mode a top-level item follows
			// its URL instead.
			if (menu.m_nItems > 0 && (menu.m_nLevel > 0 || !m_bTopLevelRollover)) {
				// Expand or contract this item.
				menu.open();
			}
			else {
				sURL = menu.m_sURL;
				sTarget = menu.m_sTarget;
			}
		}

		if (sURL != null) {

			URL url = null;

			try {
				// Relative URLs resolve against the page holding the applet.
				url = new URL(getDocumentBase(), sURL);
			} catch (Exception e) {
				showStatus("Bad URL");
				return true;
			}
			
			if (sTarget == null) {
				getAppletContext().showDocument(url);
			}
			else {
				getAppletContext().showDocument(url, sTarget);
			}
			if (m_bStopOnSelect) {
				// The animation thread ends, so the menu no longer redraws after a selection.
				stop();
			}
		}

		return true;
	}

	// Create a header image from the specified string. Each
	// "|"-separated part is drawn on its own line, with extra
	// space at the top given by nLeading and extra space
	// between letters given by nAdvance.
	private Image createHeaderImage(String sHeader, Color colorHeader, Color colorBackground, Graphics g, Font fontHeader, int nLeading, int nAdvance) {
		String sLines [] = null;
		try {
			sLines = parseString(sHeader, "|");			// parse at vertical separators
		} catch (StringIndexOutOfBoundsException e2) {
			;
		}

		g.setFont(fontHeader );

		// Loop through sub-strings and find the width of the
		// widest and add up the heights.
		int nWidth = 0;
		FontMetrics fm = g.getFontMetrics();
		// Every line, empty or not, takes one font height. Example: leading 4, height 16, two
		// lines gives 36.
		int nHeight = nLeading + fm.getHeight() * sLines.length;
		for (int i = 0; i < sLines.length; i++) {
			if (sLines [i] != null && sLines [i].length() > 0) {
				// Letter spacing adds nAdvance between letters, not after the last one. Example:
				// 50 px wide with 6 letters and advance 2 gives 60.
				nWidth = Math.max((fm.stringWidth(sLines [i]) + (sLines [i].length() - 1) * nAdvance), nWidth);
			}
		}

		// Create an image.
		Image imageHeader = createImage(nWidth, nHeight);
		Graphics g2 = imageHeader.getGraphics();
		g2.setColor(colorBackground );
		g2.fillRect(0, 0, nWidth, nHeight);

		// Draw the string lines into the buffer.
		int y = nLeading + fm.getAscent();
		int x = 0;
		char [] charSrc = null;

		g2.setFont(fontHeader );
		g2.setColor(colorHeader);

		for (int i = 0; i < sLines.length; i++) {
			if (sLines [i] != null && sLines [i].length() > 0) {
				if (nAdvance != 0) {
					// Custom letter spacing: Draw the letters one at a time.
					x = 0;
					charSrc = sLines [i].toCharArray();
					for (int ichar = 0; ichar < charSrc.length; ichar++) {
						String sChar = new String(charSrc, ichar, 1);
						g2.drawString(sChar, x, y);
						x += (fm.stringWidth(sChar) + nAdvance);
					}
				}
				else {
					g2.drawString(sLines [i], 0, y);
				}
			}
			y += fm.getHeight();
		}

		g2.dispose();

		return imageHeader;
	}

	public boolean mouseEnter (Event event, int x, int y) {
		m_bMouseInWindow = true;
		m_bMouseMoveSwitch = true;
		m_bRedraw = true;
		m_nMouseX = x;
		m_nMouseY = y;
		return true;
	}

	private Image antialiasImage(Image imageSrc) {
		Image imageOut = null;

		// Images made by createImage already know their size, so no observer is needed.
		int nWidth = imageSrc.getWidth(null);
		int nHeight = imageSrc.getHeight(null);

		int [] nPixelsIn = new int [nWidth * nHeight];
		int [] nPixelsOut = new int [nWidth * nHeight];

		// Grab the pixels.
		PixelGrabber pixelgrabber = null;
		pixelgrabber = new PixelGrabber(imageSrc, 0, 0, nWidth, nHeight, nPixelsIn, 0, nWidth);
		try {
			pixelgrabber.grabPixels();
		} catch (InterruptedException e) {
			return imageSrc;
		}
		
		// Return unchanged unless the first pixel is fully opaque.
		if ((nPixelsIn [0] & 0xff000000) != 0xff000000) {
			return imageSrc;
		}
		
		// Smooth diagonal steps within each 2 x 2 block of pixels.
		int nUL = 0, nUR = 0, nLL = 0, nLR = 0;
		// Stops one short in both directions, because each block also covers the pixel to the
		// right and the one below.
		for (int y = 0; y < nHeight - 1; y++) {
			for (int x = 0; x < nWidth - 1; x++) {
				nUL = nPixelsIn [y * nWidth + x];			// Upper left
				nUR = nPixelsIn [y * nWidth + x + 1];		// Upper right
				nLL = nPixelsIn [(y + 1) * nWidth + x];		// Lower left
				nLR = nPixelsIn [(y + 1) * nWidth + x + 1];	// Lower right
				int nULOut = 0, nUROut = 0, nLLOut = 0, nLROut = 0;

				// Blocks overlap by one pixel, so earlier blocks may already have changed three of
				// these corners. Their output is carried forward instead of being re-read from the
				// input. Only the very first block takes its upper-left pixel from the input, only
				// the first row takes the upper-right, and only the first column takes the
				// lower-left. The lower-right is always fresh, because no earlier block writes it.
				nULOut = y == 0 && x == 0 ? nUL : nPixelsOut [y * nWidth + x];
				nUROut = y == 0 ? nUR : nPixelsOut [y * nWidth + x + 1];
				nLLOut = x == 0 ? nLL : nPixelsOut [(y + 1) * nWidth + x];
				nLROut = nLR;
				
				// Compare the upper-left and lower-right values.
				if (nUL == nLR) {
					// On a diagonal of equal color, blend the other
					// two corners toward it.
					if (nUR != nUL) {
						// On an equal-colored diagonal, the other two corners move one third of
						// the way toward that color.
						nUROut = modifyColor(nUR, nUL);
					}
					if (nLL != nUL ) {
						nLLOut = modifyColor(nLL, nUL);
					}
				}
				
				// Compare the upper-right and lower-left values.
				if (nUR == nLL ) {
					if (nUL != nUR) {
						nULOut = modifyColor(nUL, nUR);
					}
					if (nLR != nUR ) {
						nLROut = modifyColor(nLR, nUR);
					}
				}
				
				// Place the results into the output array.
				nPixelsOut [y * nWidth + x] = nULOut;
				nPixelsOut [y * nWidth + x + 1] = nUROut;
				nPixelsOut [(y + 1) * nWidth + x] = nLLOut;
				nPixelsOut [(y + 1) * nWidth + x + 1] = nLROut;
			}
		}

		// Create the new image.
		imageSrc.flush();
		// The source is flushed, and the caller must use the returned image.
		imageOut = createImage(new MemoryImageSource(nWidth, nHeight, nPixelsOut, 0, nWidth));

		return imageOut;
	}

	// Create a color from the specified RGB string.
	private Color parseColorParam(String sColor) {
		// Accepts "#RRGGBB" in hex or nine decimal digits. Returns null for anything else.
		Color colorOut = null;
		String sFirst = null;
		try {
			// An empty string fails here and yields null.
			sFirst = sColor.substring(0, 1);
		} catch (StringIndexOutOfBoundsException e3) {
			return null;
		}

		// See if it is of the form "#FF0000".
		if (sFirst.equals("#")) {
			String sDigits = null;
			try {
				sDigits = sColor.substring(1);
				// Color(int) uses only the low 24 bits, so any alpha digits are ignored.
				colorOut = new Color(Integer.parseInt(sDigits,16));
			} catch (StringIndexOutOfBoundsException | NumberFormatException e6) {
				return null;
			}
		}
		else {
			int red = 0, green = 0, blue = 0;
			String sDigits = null;
			try {
				// The decimal form is nine digits, three per channel, with blue taking everything
				// after index 6. Example: "255000128" gives red 255, green 0, blue 128.
				sDigits = sColor.substring(0, 3);
				red = Integer.parseInt(sDigits);
			} catch (StringIndexOutOfBoundsException | NumberFormatException e4) {
				return null;
			}
			try {
				sDigits = sColor.substring(3, 6);
				green = Integer.parseInt(sDigits);
			} catch (StringIndexOutOfBoundsException | NumberFormatException e4) {
				return null;
			}
			try {
				sDigits = sColor.substring(6);
				blue = Integer.parseInt(sDigits);
				// The Color constructor rejects channels above 255 with IllegalArgumentException,
				// and NumberFormatException is a subclass of it. Both end in null.
				colorOut = new Color(red, green, blue);
			} catch (StringIndexOutOfBoundsException | IllegalArgumentException e4) {
				return null;
			}
		}
		return colorOut;
	}   

	// Generate a new color between the specified
	// colors that has two-thirds the A contribution
	// and one-third the B contribution to each of the 
	// RGB values.
	private int modifyColor(int nColorA, int nColorB) {
		// Each channel becomes (2A + B) / 3 and alpha is forced opaque. Example: A = white, B =
		// black gives (2 * 255 + 0) / 3 = 170 per channel, so 0xFFAAAAAA.
		return (((2 * ((nColorA >> 16) & 0x000000ff) + ((nColorB >> 16) & 0x000000ff)) / 3) << 16) |
			   (((2 * ((nColorA >> 8) & 0x000000ff) + ((nColorB >> 8) & 0x000000ff)) / 3) << 8) |
			   ((2 * (nColorA & 0x000000ff) + (nColorB & 0x000000ff)) / 3) |
			   0xff000000;
	}
	
	public void run() {
		if (!m_bInitialized) {
			// Initialize and set up for animation.
			initialization();
			// Parameter errors leave m_bInitialized false. paint() then shows the error, and
			// stop() ends this very thread.
			if (!m_bInitialized) {
				// Applet will not run. Stop it.
				repaint();
				stop();
			}
		}

		while (true) {
			try {
				// Polls every 50 ms, and draws only when some event set m_bRedraw.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				stop();
			}
			if (m_bRedraw) {
				m_bRedraw = false;
				m_lLatestTime = System.currentTimeMillis();
				if (m_bMouseMoveSwitch) {
					m_bMouseMoved = true;
					m_bMouseMoveSwitch = false;
				}
				draw();
				m_bMouseMoved = false;
				System.gc();
			}
		}
	}
	
	private void addSubmenuItems(cmMenu menu, int nLevel, String sLabel, Graphics g) {
		String sItem = null;
		String sFields [] = null;
		String sName = null;
		String sItemID = null;
		String sURL = null;
		String sTarget = null;
		cmMenu m = null;

		for (int i = 1; true; i++) {
		
			// Get the ith item.
			if (nLevel == 1) {
				// Item names nest: m1i1, m1i2 at the first level, then m1i1.1, m1i1.1.2 and so on.
				// Reading stops at the first missing number.
				sItemID = new String(sLabel + "i" + i);
			}
			else {
				sItemID = new String(sLabel + "." + i);
			}
			sItem = getParameter(sItemID);
		
			if (sItem == null) {
				break;
			}

			// Parse the string at commas:
			try {
				sFields = parseString(sItem, ",");
			} catch (StringIndexOutOfBoundsException e1) {
				;
			}

			// Get the item name.
			sName = new String("(???)");
			// A missing or empty name shows as "(???)".
			if (sFields.length >= 1 && sFields [0] != null && sFields [0].length() >= 1) {
				sName = sFields [0];
			}
		
			// Get the URL.
			sURL = null;
			if (sFields.length >= 2 && sFields [1] != null && sFields [1].length() >= 1) {
				sURL = sFields [1];
			}
			sTarget = m_sDefaultTarget;
			if (sFields.length >= 3 && sFields [2] != null && sFields [2].length() >= 1) {
				sTarget = sFields [2];
			}

			// Create this menu item.
			m = new cmMenu(nLevel, sName, sURL, sTarget, g, menu, this);
			menu.addItem(m);
			
			// Add menu items.
			addSubmenuItems(m, nLevel + 1, sItemID, g);
			
			// Completed only after all of its children have been added. The same holds for
			// top-level menus.
			m.complete();
		}
	}

	/**
	 * Before initialization this draws the error or loading message directly. Afterwards it only
	 * requests a redraw by the animation thread.
	 */
	public void paint(Graphics g) {

		// Until initialization has finished, show an error or loading message.
		if (!m_bInitialized) {
			String s = null;
			FontMetrics fm = null;
			Dimension d = size();

			if (m_stringError != null) {
				showStatus(m_stringError);
				s = new String("ERROR");
				g.setColor(Color.white);
				g.fillRect(0, 0, d.width, d.height);
				g.setFont(new Font("Helvetica", Font.BOLD, 24));
				g.setColor(Color.red);
				fm = g.getFontMetrics();
				g.drawString(s, (d.width - fm.stringWidth(s)) / 2, d.height / 2);
			}
			else {
				s = new String("CourseMenu loading...");
				g.setColor(Color.white);
				g.fillRect(0, 0, d.width, d.height);
				g.setFont(new Font("Helvetica", Font.PLAIN, 10));
				g.setColor(Color.black);
				fm = g.getFontMetrics();
				g.drawString(s, (d.width - fm.stringWidth(s)) / 2, d.height / 2);
			}
			return;
		}

		// Else force an update.
		m_bRedraw = true;
	}
}

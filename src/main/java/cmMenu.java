import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

// maintains a tree structure of menu items, and runs the animation of opening
// and closing their sub-menus

class cmMenu
{
	public	int		m_nLevel;				// nesting level - 0 means top level item, 1 means first submenu item, etc.

	// menu item's possible states

	final int		STATE_CLOSED		= 0;	// menu item's sub-menu is closed, and no open or close pending
	final int		STATE_OPENING		= 1;	// menu item is opening its sub-menu
	final int		STATE_OPEN			= 2;	// menu item's sub-menu is open, and no open or close pending
	final int		STATE_CLOSING		= 3;	// menu item is closing its sub-menu

	public	int		m_nStatus;				// current status of menu item

	public	boolean	m_bOpenPending;			// open pending for this menu
	public	boolean	m_bClosePending;		// close pending for this menu

	long			m_lStartTime;			// time that the current opening or closing operation started

	int				m_nYmin;				// y coord of top of item's top image, or of its 1-line text
	int				m_nYmax;				// y coord of top of next item after this one

	Image			m_imageNormal;			// Images and word for menu entry, in 'fully-closed' state
	Image			m_imageHighlight;		// Images and word for menu entry, in 'highlight' state
	int				m_nImageHeight;

	String			m_sText;				// text for menu display
	String			m_sBlurb;				// non-Null if menu item has explanatory blurb
	int				m_nStringWidth;
	int				m_nBlurbOffset;

	public String	m_sURL;					// URL for menu entry
	public String	m_sTarget;				// target for menu entry

	public int		m_nItems;				// number of menu items that are children of this item 
	cmMenu[]		m_menuItem;				// array of menu items that are children of the current item 
	cmMenu			m_menuOwner;			// pointer to menu item that owns the current item, or null for top level items
	int				m_nPixelsOpen;			// pixels by which the item has been opened (0 - m_nItemPixels)
	int				m_nItemPixels;			// total pixels required for all sub menu items

	CourseMenu		m_courseMenu;

	// chaining pointers
	public	cmMenu	m_menuNext;				// used for chaining of sibling menu items during construction 
	cmMenu			m_menuItemChain;		// used for chaining of child menu items during construction 

// Constructor for top level items - these are drawn as images, without text or blurb

	public cmMenu(Image imageNormal,Image imageHighlight,String sURL,String sTarget,CourseMenu courseMenu)
	{
		m_nLevel		= 0;

	// initially assume menu item is fully closed with no open or close pending
		m_nStatus		= STATE_CLOSED;			// initially, menu is fully closed
		m_bOpenPending	= false;
		m_bClosePending	= false;

		m_nYmin			= 0;
		m_nYmax			= 0;

		m_imageNormal	= imageNormal;
	// highlight image should default to normal image if none is provided
		if ( imageHighlight != null )
			m_imageHighlight = imageHighlight;
		else
			m_imageHighlight = imageNormal;
		m_nImageHeight	= m_imageNormal.getHeight(null);

		m_sURL			= sURL;
		m_sTarget		= sTarget;
		m_sText			= null;
		m_sBlurb		= null;
		m_nStringWidth	= 0;			// string not used for buttons
		m_nBlurbOffset	= 0;

		m_nItems = 0;					// initially, menu item is not handling any children
		m_menuItem		= null;			//	this array is created by complete()

		m_menuOwner		= null;			// top level items have no owner
		m_nPixelsOpen	= 0;			// initially, menu item is not open
		m_nItemPixels	= 0;			//	this total is created by addItem()

		m_menuItemChain	= null;			// initially, menu item has no chained child items
		m_menuNext		= null;			//	two chain pointers are set up by addItem() from parent menu item

		m_courseMenu	= courseMenu;
	}

// Constructor for sub items - text and blurb are derived from these items's text string

	public cmMenu(int nLevel,String sText,String sURL,String sTarget,Graphics g,cmMenu menuOwner,CourseMenu courseMenu)
	{
		// text is defined by m_sText up to the "|" marker
		// blurb is defined by m_sBlurb, starting after the "|" marker, if there is one
		int nPos = sText.indexOf("|");
		if ( nPos >= 0 )
		{
			try {
				m_sText	= sText.substring(0,nPos);
			} catch ( StringIndexOutOfBoundsException e1 ) {
			}
			try {
				m_sBlurb	= sText.substring(nPos+1,sText.length());
			} catch ( StringIndexOutOfBoundsException e2 ) {
				m_sBlurb	= null;
			}
		} else {
			m_sText		= sText;
			m_sBlurb	= null;
		}

		g.setFont(courseMenu.m_fontMenuItem);
		FontMetrics fontmetrics = g.getFontMetrics();
		// The blurb is drawn straight after the text, so its x offset is the text width in the
		// item font.
		m_nBlurbOffset = fontmetrics.stringWidth(m_sText);
		m_nStringWidth	= m_nBlurbOffset;
		if ( m_sBlurb != null ) {
			g.setFont(courseMenu.m_fontBlurb);
			fontmetrics = g.getFontMetrics();
			m_nStringWidth += fontmetrics.stringWidth(m_sBlurb);
		}

		m_nLevel		= nLevel;

	// initially assume menu item is fully closed with no open or close pending
		m_nStatus		= STATE_CLOSED;			// initially, menu is fully closed
		m_bOpenPending	= false;
		m_bClosePending	= false;

		m_nYmin			= 0;
		m_nYmax			= 0;

		m_imageNormal	= null;
		m_imageHighlight= null;
		// Sub-item rows use the fixed item height, the same amount addItem() adds to the parent's
		// m_nItemPixels.
		m_nImageHeight	= courseMenu.m_nItemHeight;

		m_sURL			= sURL;
		m_sTarget		= sTarget;

		m_nItems = 0;					// initially, menu item is not handling any children
		m_menuItem		= null;			//	this array is created by complete()

		m_menuOwner		= menuOwner;	// sub-items have an owner
		m_nPixelsOpen	= 0;			// initially, menu item is not open
		m_nItemPixels	= 0;			//	this total is created by addItem()

		m_menuItemChain	= null;			// initially, menu item has no chained child items
		m_menuNext		= null;			//	two chain pointers are set up by addItem() from parent menu item

		m_courseMenu	= courseMenu;
	}

// when all child menu items have been added, create an array of the child items so that we can easily access them in their original order

	public void complete() 
	{
	// get child items into an array for ease of access
		if ( m_nItems > 0 )
		{
			m_menuItem = new cmMenu[m_nItems];

			// fill the array from the chain of menu items - it is filled from the end, so must count down
			cmMenu menuItem = m_menuItemChain;
			// The chain is built newest-first by addItem(), so filling the array from the last
			// slot down restores the order in which items were added; m_nItems must equal the
			// chain length or this walks off the end of the chain.
			for ( int nItem=m_nItems-1; nItem>=0; nItem-- )
			{
				m_menuItem[nItem] = menuItem;
				menuItem = menuItem.m_menuNext;
			}
		}
	}

// Called while parsing a page, to add a menu item to this menu item's sub-items

	public void addItem(cmMenu menuItem)
	{
		// add this item to the chain of sibling items in the parent menu item's structure
		m_nItems++;
		// Prepending keeps each add constant time but reverses order; complete() undoes the
		// reversal and must run before this item is drawn open, since draw() indexes m_menuItem.
		menuItem.m_menuNext = m_menuItemChain;		// inserted into chain, NOT added at end
		m_menuItemChain = menuItem;

		// For example, 3 children with an item height of 20 give m_nItemPixels = 60.
		m_nItemPixels += m_courseMenu.m_nItemHeight;
	}

// Display this menu at (0,y), advancing its open or close animation
// Return the y for the next menu

	public int draw(int y,Graphics g)
	{
		int nItem;
		cmMenu menuItem;

	// check for changes requested by other items ...

		if ( m_bOpenPending )
		{
			// Another request to open - close any other menu items that need closing
			m_bOpenPending = false;
			if ( m_menuOwner == null )
				menuItem = m_courseMenu.m_menuChain;		// starting from the chain from the top level
			else
				menuItem = m_menuOwner.m_menuItemChain;		// starting from the chain from the item in the previous table
			//	close all for top-level item, or all for other items in the table
			for ( ; menuItem!=null; menuItem=menuItem.m_menuNext )
				if ( (menuItem != this) && !menuItem.m_bClosePending )
					if ( (menuItem.m_nStatus==STATE_OPEN) || (menuItem.m_nStatus==STATE_OPENING) )
						menuItem.close();

			// check for item already being open, or opening
			if ( (m_nStatus == STATE_CLOSED) || (m_nStatus == STATE_CLOSING) )
			{
				// the menu needs opening - prepare data for starting it opening
				m_nStatus = STATE_OPENING;
				// Backdating the start time lets the animation continue from the current height
				// instead of restarting at zero. For example, 30 pixels open at a velocity of 60
				// gives 1000*30/60 = 500 time units already elapsed.
				int elapsed = (int) ( 1000 * m_nPixelsOpen / m_courseMenu.m_dVelocity );
				m_lStartTime = m_courseMenu.m_lLatestTime - elapsed;	// backdate open time to match current length
				m_courseMenu.m_bRedraw = true;
			}
		}

	// ensure this item's pixel count is up to date ...

		switch ( m_nStatus )
		{
			case STATE_CLOSED:
				m_nPixelsOpen	= 0;
				break;
			case STATE_OPENING:
				// compute the number of pixels which should be open - limited by the number of pixels that the menu requires
				m_nPixelsOpen = (int) ( ( m_courseMenu.m_lLatestTime - m_lStartTime ) * m_courseMenu.m_dVelocity / 1000.0 );
				// Clamping stops overshoot. Redraw is requested only while still moving, so
				// animation frames stop once the item is fully open.
				if ( m_nPixelsOpen >= m_nItemPixels )
				{
					m_nPixelsOpen = m_nItemPixels;
					m_nStatus = STATE_OPEN;
				} else {
					m_courseMenu.m_bRedraw = true;
				}
				break;
			case STATE_OPEN:
				m_nPixelsOpen	= m_nItemPixels;
				break;
			case STATE_CLOSING:
				// compute the number of pixels which should be open - limited by the number left to close
				m_nPixelsOpen	= m_nItemPixels - (int) ( ( m_courseMenu.m_lLatestTime - m_lStartTime ) * m_courseMenu.m_dVelocity / 1000.0 );
				// The same clamp for closing: the item settles at 0 pixels and stops requesting
				// redraws.
				if ( m_nPixelsOpen <= 0 )
				{
					m_nPixelsOpen = 0;
					m_nStatus = STATE_CLOSED;

					// allow any parent to complete closing, too
					if ( m_menuOwner != null )
						if (m_menuOwner.m_bClosePending)
						{
							m_menuOwner.m_bClosePending	= false;
							if ( (m_menuOwner.m_nStatus==STATE_OPEN) || (m_menuOwner.m_nStatus==STATE_OPENING) )
							{
								m_menuOwner.m_nStatus	= STATE_CLOSING;
								// Same backdating for closing, but measured from the pixels
								// already closed: with 60 total and 45 open, 15 pixels count as
								// done.
								int elapsed = (int) ( 1000 * (m_menuOwner.m_nItemPixels-m_menuOwner.m_nPixelsOpen) / m_courseMenu.m_dVelocity );
								m_menuOwner.m_lStartTime	= m_courseMenu.m_lLatestTime - elapsed;	// backdate close time to match current length
								m_courseMenu.m_bRedraw = true;
							}
						}
				} else {
					m_courseMenu.m_bRedraw = true;
				}
				break;
			default:
				break;
		}

	// get my offset in the menu

		m_nYmin	= y;
		m_nYmax	= m_nYmin + m_nImageHeight;

	// check if mouse is in this menu row

		boolean bRollover = false;
		if (m_courseMenu.m_bMouseInWindow)
			if ( (m_courseMenu.m_nMouseY >= m_nYmin) && (m_courseMenu.m_nMouseY < m_nYmax) )
			{
				bRollover = true;
				// If several rows contain the mouse y, the last one drawn wins.
				m_courseMenu.m_menuSelected = this;		// remember the item under the mouse
			}

	// decide which image to draw - can decide this based on my status

		Image image = null;
		if ( m_nLevel == 0 )
		{
			// only use buttons on top level items
			image = m_imageNormal;
			// A top-level item shows its highlight image while open or opening, not just under the
			// mouse.
			if( (m_nStatus==STATE_OPEN) || (m_nStatus==STATE_OPENING) )
				image = m_imageHighlight;
		}

	// draw branch opened so far

		if ( m_nPixelsOpen == 0 )
		{
		// if closed, draw at correct location in menu
			if ( m_nLevel == 0 )
				g.drawImage(image,0,m_nYmin,null);
			else {
				// not top level item - draw the item's text and blurb
			// restore text colours and fonts
				if (bRollover)
					g.setColor(m_courseMenu.m_colorHighlight);
				else
					g.setColor(m_courseMenu.m_colorNormal);
				g.setFont(m_courseMenu.m_fontMenuItem);
			// draw text
				int nX = m_nLevel * m_courseMenu.m_nMargin;
				int nY = m_nYmin + m_courseMenu.m_nItemBaseline;
				g.drawString(m_sText,nX,nY);

			// draw blurb in appropriate font and colour
				if ( m_sBlurb != null )
				{
					if (bRollover)
						g.setColor(m_courseMenu.m_colorHighlightBlurb);
					else
						g.setColor(m_courseMenu.m_colorNormalBlurb);
					g.setFont(m_courseMenu.m_fontBlurb);
					g.drawString(m_sBlurb,nX+m_nBlurbOffset,nY);
				}
			}
		}

		if ( m_nPixelsOpen > 0 )
		{
		// some of the branch should be open - compute the relative menu item that will be at the top of the open region
		//	<----m_nItemPixels----------------------->			includes all pixels for sub items
		//				  <----m_nPixelsOpen------------------->	includes the part of the sub items that has unzipped
		//				             <-at least extra offset####>	offset of the first drawable row

			nItem	= (m_nItemPixels-m_nPixelsOpen) / m_courseMenu.m_nItemHeight;

			// compute the y value which corresponds to the top of the next drawable row
			y = m_nYmax
			  + m_nPixelsOpen		// height of open part of menu that we've already passed
			  - m_nItemPixels		// height of all items that haven't been unzipped and drawn yet
			  + m_courseMenu.m_nItemHeight * nItem;	// height of the part of the unzipped part of the menu that hasn't been drawn yet

			// Children are drawn before this item's own row so that the row hides any child pixels
			// that lie above m_nYmax.
			for ( ; nItem<m_nItems; nItem++ )
			{
				menuItem = m_menuItem[nItem];
				y = menuItem.draw(y,g);
			}
			// The returned y then includes the open part of the sub-menu, pushing later siblings
			// down by m_nPixelsOpen.
			m_nYmax = y;

		// finished scanning this item's top level drawing

		// now draw as much of this item as is open

			if ( m_nLevel == 0 )
				g.drawImage(image,0,m_nYmin,null);
			else {
				// While the sub-menu is partly open, children overlap this row, so it is cleared
				// before the text is drawn; when fully open, no child reaches above m_nYmax.
				if ( m_nPixelsOpen < m_nItemPixels )
				{
					g.setColor(m_courseMenu.m_colorBackground);// erase this item's row with the background colour
					g.fillRect(0,m_nYmin,m_courseMenu.m_nWindowWidth,m_courseMenu.m_nItemHeight);
				}

				// not top level item - draw the item's text and blurb
			// restore text colours and fonts
				if (bRollover)
					g.setColor(m_courseMenu.m_colorHighlight);
				else
					g.setColor(m_courseMenu.m_colorNormal);
				g.setFont(m_courseMenu.m_fontMenuItem);
			// draw text
				int nX = m_nLevel * m_courseMenu.m_nMargin;
				int nY = m_nYmin + m_courseMenu.m_nItemBaseline;
				g.drawString(m_sText,nX,nY);

			// draw blurb in appropriate font and colour
				if ( m_sBlurb != null )
				{
					if (bRollover)
						g.setColor(m_courseMenu.m_colorHighlightBlurb);
					else
						g.setColor(m_courseMenu.m_colorNormalBlurb);
					g.setFont(m_courseMenu.m_fontBlurb);
					g.drawString(m_sBlurb,nX+m_nBlurbOffset,nY);
				}
			}
		}	// expanded or partially expanded part of menu

	// check if the current action is a rollover - if so, open or close sub-menus dynamically

		if ( (m_nLevel == 0) && m_courseMenu.m_bMouseMoved && (m_courseMenu.m_bTopLevelRollover | !m_courseMenu.m_bMouseInWindow) )
		{
		// check the case of unselected main items - can only be selected by rolling the mouse over them
			bRollover = false;
			if (m_courseMenu.m_bMouseInWindow)
				if ( (m_courseMenu.m_nMouseY >= m_nYmin) && (m_courseMenu.m_nMouseY < m_nYmax) )
					bRollover = true;

			switch ( m_nStatus )
			{
				case STATE_CLOSED:
				case STATE_CLOSING:
					if ( bRollover )
					{
						m_nStatus = STATE_OPENING;
						int elapsed = (int) ( 1000 * m_nPixelsOpen / m_courseMenu.m_dVelocity );
						m_lStartTime = m_courseMenu.m_lLatestTime - elapsed;	// open time to match current length
						m_courseMenu.m_bRedraw = true;
					}
					break;
				case STATE_OPEN:
				case STATE_OPENING:
					if ( bRollover )
						// mouse is still over the item - cancel any pending closure
						m_bClosePending	= false;
					else {
						//	set the close time, then close
						close();
					}
					break;
			}
		}

	// return the ymin value for the next item on the same table
		return m_nYmax;
	}

// Request that the current item and all those that own it be opened

	public void open()
	{
		// Open is deferred to the next draw(); clearing pending closes up the owner chain stops an
		// ancestor from closing the path to this item.
		cmMenu menu = this;

		// abort possible pending close for current item
		menu.m_bClosePending = false;
		menu = menu.m_menuOwner;

		// for each menu item owner
		while ( menu != null )
		{
			// abort possible pending closure
			menu.m_bClosePending	= false;

			// and move on to the next owner, if any
			menu = menu.m_menuOwner;
		}

		m_bOpenPending	= true;				// request that this item opens fully
		m_courseMenu.m_bRedraw	= true;
	}

// Start closing this item's sub-menu, or mark a close pending while its child items close first

	private void close()
	{
		// for each menu item belonging to this one
		for ( int nItem = 0; nItem < m_nItems; nItem++ )
		{
			// menu item closure pending, or we're in the middle of closing this item
			if( m_menuItem[nItem].m_bClosePending | m_menuItem[nItem].m_nStatus == STATE_CLOSING )
				m_bClosePending = true;

			// open or opening child items must close first
			if ( (m_menuItem[nItem].m_nStatus == STATE_OPEN) || (m_menuItem[nItem].m_nStatus == STATE_OPENING) )
			{
				m_bClosePending = true;
				m_menuItem[nItem].close();
			}
		}

		// can close now if no child menu item is still closing
		if ( !m_bClosePending )
		{
			//	set the close time, then close
			m_nStatus = STATE_CLOSING;
			int elapsed = (int) ( 1000 * ( m_nItemPixels - m_nPixelsOpen) / m_courseMenu.m_dVelocity );
			m_lStartTime = m_courseMenu.m_lLatestTime - elapsed;		// close time to match current length
			m_courseMenu.m_bRedraw = true;
		}
	}
}

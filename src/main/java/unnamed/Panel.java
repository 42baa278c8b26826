/*
 * Manages one rectangular area of the browser screen: it holds the Page being shown and a pending
 * Page still loading, keeps a back/forward history list, and paints the page through an optional
 * off-screen image used as a wrapping ring buffer, so scrolling and slide transitions only repaint
 * newly exposed strips. execute is the entry point for links and commands: string prefixes open
 * child panels through Browser.screen, numeric commands from Browser.commandOf drive history,
 * bookmark, reload and form actions, and other targets become entries opened through open. A load
 * ends through onStateChanged, which hands the page to setCurrent, which records the visited list
 * and the history slot. Instances built with Panel(int) or the private byte[] constructor instead
 * act as a digest or HMAC whose hash state lives in the layout fields, so one instance must serve
 * only one of the two roles. Static helpers read and rewrite RMS record stores and reset shared
 * Browser state.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/*
 * Instances serve either as a screen panel or as a SHA-256 / HMAC digest;
 * the digest instances reuse the layout fields as their hash state.
 */
public final class Panel
{
  /**
   * Bit flags tested by hasFlag; execute opens child panels with 2 for menu:, 4 for dialog:, 8 for
   * alert: and 16 for overlay:, while drawContent compares the whole value against 2 and 8.
   */
  private int mode;
  /**
   * Page loading in the background; onStateChanged promotes it to current at state 4 and clears it
   * at states 5 to 7.
   */
  public Page pending;
  public Page current;
  public int left;
  public int top;
  public int width;
  public int height;
  public int contentWidth;
  public int maxWidth;
  public int focusIndex;
  public Panel parent;
  public int dragMode;
  public int dragOffset;
  public boolean animating;
  public int slideTarget;
  public int slideStartTime;
  /**
   * Entries are Object[] page entries: slot 0 holds the URL string, slot 7 an int[4] scroll
   * position and slot 8 the source Page.
   */
  public Vector history;
  /**
   * -1 while the history is empty; otherwise the slot of the entry shown.
   */
  public int historyIndex;
  /**
   * Off-screen copy of the content area, contentWidth by height, used as a ring buffer whose seam
   * is at bufferOffsetX/bufferOffsetY.
   */
  private Image buffer;
  /**
   * Horizontal scroll already painted; tick also folds the slide offset into it so drawContent
   * sees slide progress as a horizontal scroll.
   */
  private int scrollOffset;
  public int bufferOffsetY;
  private int bufferOffsetX;
  private int scrollY;
  /**
   * Horizontal offset of the slide transition, eased toward 0 by tick; positive when moving
   * forward in history.
   */
  private int slideDelta;
  /**
   * Forces drawContent to repaint the whole buffer instead of just the exposed strip.
   */
  private boolean dirty;
  /**
   * History slot being opened; when it is -1 or equals historyIndex, setCurrent treats the page as
   * a new navigation and appends it.
   */
  public int pendingIndex;
  
  /**
   * Reuses a cached Page for the same entry unless reload is set. Otherwise a new pending page
   * loads in the background and becomes current later through onStateChanged. Anything still in
   * flight is cancelled first.
   */
  private void open(Object[] data, String postData, boolean reload, boolean toggleImages, boolean keepPosition, boolean movingBack)
  {
    // Cancelling first keeps an earlier load from finishing later and replacing the page opened
    // here.
    releaseCurrent();
    Page page = Browser.findPage(data);
    if ((reload) || (page == null))
    {
      this.pending = new Page(this);
      this.pending.setEntry(data);
      this.pending.toggleImages = toggleImages;
      this.pending.load(postData, keepPosition);
    }
    else
    {
      page.setEntry(data);
      setCurrent(page, movingBack);
      // A cached page has already loaded, so its state is replayed at once to run the same
      // end-of-load handling a fresh load would trigger.
      onStateChanged(page);
    }
  }
  
  /**
   * Reacts only to the current or pending page, so callbacks from a page that was replaced or
   * cancelled are ignored; states not listed here fall through with no effect.
   */
  public final synchronized void onStateChanged(Page page)
  {
    if ((page == this.current) || (page == this.pending)) {
      switch (page.state)
      {
      case 1: 
        Browser.screen.onLoadStart();
        break;
      case 5: 
      case 6: 
      case 7: 
        // States 5, 6 and 7 all end a load: the pending slot is freed, the load indicator is
        // stopped for pages that are not internal, and with delayedRefresh a task of type 12 is
        // scheduled 4000 ms later.
        this.pending = null;
        if (!page.isInternal()) {
          Browser.screen.onLoadEnd();
        }
        Browser.screen.repaint();
        if (Browser.delayedRefresh)
        {
          DelayedTask task = new DelayedTask(12);
          Browser.screen.timer.schedule(task, 4000);
        }
        break;
      case 3: 
        return;
      case 4: 
        // State 4 is the point where a background page is ready to be shown, so it becomes current
        // and the pending slot is emptied.
        setCurrent(this.pending, false);
        
        this.pending = null;
        return;
      }
    }
  }
  
  /**
   * True when both the top-left and bottom-right corners fall inside otherPanel; contains includes
   * the right and bottom edges, so equal rectangles count as lying within each other.
   */
  public final boolean liesWithin(Panel otherPanel)
  {
    if ((otherPanel.contains(this.left, this.top)) && (otherPanel.contains(this.left + this.width, this.top + this.height))) {
      return true;
    }
    return false;
  }
  
  public final Page activePage()
  {
    // Returns the current page while its state is at most 4, otherwise the pending page, which may
    // be null when nothing is loading.
    return (this.current != null) && (this.current.state <= 4) ? this.current : this.pending;
  }
  
  public final void sendKey(int keyCode)
  {
    if (this.current != null) {
      this.current.keyPressed(keyCode);
    }
  }
  
  public final boolean contains(int x, int y)
  {
    return (x >= this.left) && (x <= this.left + this.width) && (y >= this.top) && (y <= this.top + this.height);
  }
  
  /**
   * Layout runs at once, so Browser.screen must exist, and a panel with flag 2 needs a non-null
   * parent because its position is taken from the parent's cursor.
   */
  public Panel(int mode, Panel parent)
  {
    this.focusIndex = -1;
    this.history = new Vector(30);
    this.historyIndex = -1;
    this.pendingIndex = -1;
    this.mode = mode;
    this.parent = parent;
    layout();
  }
  
  /**
   * Starts from the full screen between the title bar and the soft key bar, with contentWidth
   * leaving room for the vertical scrollbar, and then resizes menu (2) and dialog-like (8 or 16)
   * panels to their page content.
   */
  public final void layout()
  {
    this.left = 0;
    this.top = (Browser.screen.hasTitleBar() ? Browser.screen.titleBarHeight : 0);
    this.width = Browser.screen.getWidth();
    this.height = (Browser.screen.getHeight() - (Browser.screen.hasSoftKeyBar() ? Browser.screen.softKeyBarHeight : 0) - this.top);
    this.contentWidth = (this.maxWidth = this.width - Browser.scrollbarSize);
    int contentWidth = 0;
    int contentHeight = 0;
    if (this.current != null)
    {
      contentWidth = this.current.contentWidth;
      contentHeight = this.current.contentHeight;
    }
    // Menu panels are sized to the page and anchored at the parent's clamped cursor position.
    if (hasFlag(2))
    {
      this.maxWidth = this.width;
      this.contentWidth = contentWidth;
      this.width = contentWidth;
      this.height = Math.min(contentHeight, Browser.screen.getHeight());
      int x = this.parent.left + this.parent.clampedCursorX();
      int y = this.parent.top + this.parent.clampedCursorY();
      // A submenu sits 6 px inside the parent's right edge and flips to the parent's left when it
      // would leave the screen; it is lifted 14 px and pushed up when it would pass the soft key
      // bar.
      if (this.parent.hasFlag(2))
      {
        x = this.parent.left + this.parent.width - 6;
        if ((x + this.width > Browser.screen.getWidth()) && (this.parent.left - this.width + 6 >= 0)) {
          x = this.parent.left - this.width + 6;
        }
        y -= 14;
        if (y + this.height > Browser.screen.getHeight() - Browser.screen.softKeyBarHeight) {
          y += 28 - this.height;
        }
      }
      else if ((this.current == null) || (Browser.commandOf(this.current.url) != 36))
      {
        // Menus not opened by a page of command 36 are pushed to the bottom-left; the clamp below
        // then rests them on the soft key bar, e.g. screen height 320, soft key bar 20, menu
        // height 100 gives top 200.
        x = 0;
        y = Browser.screen.getHeight();
      }
      this.left = Math.max(Math.min(x, Browser.screen.getWidth() - this.width), 0);
      this.top = Math.max(Math.min(Math.max(y, this.top), Browser.screen.getHeight() - Browser.screen.softKeyBarHeight - this.height), 0);
    }
    // Alerts and overlays are centred, at most 90% of the screen wide and 80% high, plus the
    // scrollbar when the content is taller; e.g. a 240x320 screen with 300x500 content gives width
    // 216 plus scrollbar and height 256.
    if (hasFlag(24))
    {
      this.maxWidth = (Browser.screen.getWidth() * 9 / 10);
      this.width = (this.contentWidth = Math.min(contentWidth, this.maxWidth));
      this.height = Math.min(contentHeight, (Browser.screen.getHeight() << 3) / 10);
      if (contentHeight > this.height) {
        this.width += Browser.scrollbarSize;
      }
      this.left = (Browser.screen.getWidth() - this.width >> 1);
      this.top = (Browser.screen.getHeight() - this.height >> 1);
    }
    // The buffer is rebuilt only when the size changed; if the image cannot be allocated it stays
    // null and drawContent paints the page directly.
    if ((hasFlag(1)) && ((this.buffer == null) || (this.contentWidth != this.buffer.getWidth()) || (this.height != this.buffer.getHeight())))
    {
      this.buffer = null;
      try
      {
        this.buffer = Image.createImage(this.contentWidth, this.height);
        this.dirty = true;
      }
      catch (Throwable t)
      {
        // without an off-screen buffer the page is painted directly
      }
    }
    if (this.current != null) {
      this.current.scrollBy(0, 0, false, false);
    }
  }
  
  /**
   * True when any bit of flag is set, so hasFlag(5) holds for mode 1 or 4 and hasFlag(24) for mode
   * 8 or 16.
   */
  public final boolean hasFlag(int flag)
  {
    if ((flag & this.mode) != 0) {
      return true;
    }
    return false;
  }
  
  public final boolean isOverlay()
  {
    return hasFlag(16);
  }
  
  public final boolean isClipped()
  {
    return visibleHeight() != this.height;
  }
  
  /**
   * Reserves the horizontal scrollbar only when a vertical scrollbar is present (width differs
   * from contentWidth) and the page is wider than the content area; panels of mode 1 or 4 ending
   * above bottomLimit give back one pixel.
   */
  public final int visibleHeight()
  {
    if ((this.width != this.contentWidth) && (this.current != null) && (this.current.getScrollWidth() > this.contentWidth))
    {
      if ((hasFlag(5)) && (this.top + this.height < Browser.screen.bottomLimit)) {
        return this.height - Browser.scrollbarSize + 1;
      }
      return this.height - Browser.scrollbarSize;
    }
    return this.height;
  }
  
  /**
   * Thumb length is proportional to the visible share of the page, with a floor of 5 px, or an
   * eighth of the track on touch screens; e.g. visible 200 and page 800 high, not clipped, gives
   * (40000 - 1) / 800 = 49.
   */
  private int thumbHeight()
  {
    return Math.max((visibleHeight() * visibleHeight() - (isClipped() ? 0 : 1)) / Math.max(this.current.getScrollHeight(), visibleHeight()), Browser.screen.hasPointerEvents() ? Math.max(visibleHeight() >> 3, 5) : 5);
  }
  
  private int thumbTop()
  {
    // Maps scrollY onto the free track; the divisor is kept at least 1 so a page no taller than
    // the view does not divide by zero; e.g. scrollY 300, track 200 - 49 - 1, range 600 gives 75.
    return this.scrollY * (visibleHeight() - thumbHeight() - (isClipped() ? 0 : 1)) / Math.max(Math.max(this.current.getScrollHeight(), visibleHeight()) - visibleHeight(), 1);
  }
  
  private int thumbLeft()
  {
    // Horizontal counterpart of thumbTop, using scrollOffset and the content width.
    return this.scrollOffset * (this.contentWidth - thumbWidth()) / Math.max(Math.max(this.current.getScrollWidth(), this.contentWidth) - this.contentWidth, 1);
  }
  
  private int thumbWidth()
  {
    // Visible share of the page width, at least 5 px.
    return Math.max(this.contentWidth * this.contentWidth / Math.max(this.current.getScrollWidth(), this.contentWidth), 5);
  }
  
  /**
   * Cursor x kept inside the content area, used to anchor menus opened from this panel.
   */
  public final int clampedCursorX()
  {
    return Math.max(0, Math.min(this.contentWidth - 1, this.current.getCursorX()));
  }
  
  /**
   * Prefixes are checked in a fixed order: menu:, then handling inside menus and overlays, nint:,
   * dialog:, alert:, overlay:, tssr: and timg:, so for example nint:dialog: works but dialog:nint:
   * does not strip the inner prefix.
   */
  public final synchronized void execute(String href, String postData, String baseUrl)
  {
    if (href.length() == 0) {
      return;
    }
    // Saves the current scroll position into its history entry before leaving, so returning to it
    // restores the view.
    if ((this.current != null) && (this.historyIndex >= 0)) {
      ((Object[])this.history.elementAt(this.historyIndex))[7] = this.current.getEntry()[7];
    }
    boolean keepPosition = true;
    boolean toggleImages = false;
    int command = Browser.commandOf(href);
    int pageCommand = -1;
    if (this.current != null) {
      pageCommand = Browser.commandOf(this.current.url);
    }
    if (Browser.hasPrefix(href, "menu:"))
    {
      Browser.screen.openPanel(Browser.stripPrefix(href), baseUrl, 2, this);
      return;
    }
    // In a menu, command 121 activates the focused item; anything else closes the menu and is
    // passed to the parent, except 120, which only closes, unless the parent is itself a menu and
    // must close too.
    if ((this.current != null) && (hasFlag(2)))
    {
      if (command == 121)
      {
        this.current.activate();
        return;
      }
      Browser.screen.closePanel(this);
      if ((command != 120) || (this.parent.hasFlag(2))) {
        this.parent.execute(href, postData, baseUrl);
      }
      return;
    }
    if ((this.current != null) && (hasFlag(16)))
    {
      Browser.screen.closePanel(this);
      if (command != 120) {
        this.parent.execute(href, postData, baseUrl);
      }
      return;
    }
    if (Browser.hasPrefix(href, "nint:"))
    {
      // nint: targets are dropped while an internal page is shown; otherwise the prefix is
      // stripped and the command recomputed.
      if ((this.current != null) && (this.current.isInternal())) {
        return;
      }
      href = Browser.stripPrefix(href);
      command = Browser.commandOf(href);
    }
    if (Browser.hasPrefix(href, "dialog:"))
    {
      Browser.screen.openPanel(Browser.stripPrefix(href), baseUrl, 4, this);
      return;
    }
    if (Browser.hasPrefix(href, "alert:"))
    {
      Browser.screen.openPanel(Browser.stripPrefix(href), baseUrl, 8, this);
      return;
    }
    if (Browser.hasPrefix(href, "overlay:"))
    {
      Browser.screen.openPanel(Browser.stripPrefix(href), baseUrl, 16, this);
      return;
    }
    // tssr: flips small-screen mode and timg: requests an image toggle; both reload from the top
    // instead of keeping the position.
    if (Browser.hasPrefix(href, "tssr:"))
    {
      Browser.smallScreen = (!Browser.smallScreen);
      keepPosition = false;
      href = Browser.stripPrefix(href);
      command = Browser.commandOf(href);
    }
    if (Browser.hasPrefix(href, "timg:"))
    {
      toggleImages = true;
      keepPosition = false;
      href = Browser.stripPrefix(href);
      command = Browser.commandOf(href);
    }
    // On a selection page (command 'v'), 121 closes it, 119 joins all selected values separated by
    // NUL characters in Hashtable order, and any other command except 120 uses the href itself as
    // the value; the result goes into the parent page's input.
    if (pageCommand == 'v')
    {
      if (command == 121)
      {
        this.current.close(false);
        return;
      }
      if (command == 119)
      {
        Hashtable selections = this.current.selections;
        StringBuffer sb = new StringBuffer();
        Enumeration values = selections.elements();
        while (values.hasMoreElements())
        {
          if (sb.length() != 0) {
            sb.append("\000");
          }
          sb.append(values.nextElement());
        }
        this.parent.current.setInputValue(sb.toString());
      }
      else if (command != 120)
      {
        this.parent.current.setInputValue(href);
      }
      Browser.screen.closePanel(this);
      return;
    }
    switch (command)
    {
    case 32: 
      switch (pageCommand)
      {
      // Confirming on a bookmark page: a bookmark whose status byte 5 is 'A' is removed, any other
      // has the byte set to 82; the list is saved and the parent reloaded in place.
      case 100: 
        int cur = this.parent.bookmarkIndex();
        if (Browser.bookmarks != null)
        {
          Object[] data = Browser.bookmarkAt(cur);
          if (Page.byteAt(data, 5) == 'A') {
            Browser.bookmarks.removeElementAt(cur);
          } else {
            data[5] = new Byte((byte)82);
          }
          Page.saveBookmarks();
        }
        Browser.screen.closePanel(this);
        this.parent.animating = true;
        this.parent.reopenCurrent(true, false);
        break;
      case 42: 
        Browser.screen.closePanel(this);
        Browser.screen.load("server:reset");
        break;
      // Clears the external URL and visited lists together with their stores eurls and h1, then
      // loads the page named by string 65.
      case 40: 
        Browser.externalUrls.removeAllElements();
        Browser.visited.removeAllElements();
        Browser.deleteStore("eurls");
        Browser.deleteStore("h1");
        Browser.screen.closePanel(this);
        Browser.screen.load(Browser.getString(65));
        break;
      }
      break;
    case 33: 
      Browser.screen.closePanel(this);
      break;
    case 127: 
      Browser.retryCount = 0;
      DelayedTask.runNow();
      break;
    case 116: 
      if (pageCommand == 'P') {
        DelayedTask.stopAll();
      }
      releaseCurrent();
      break;
    case 126: 
      Browser.screen.openMenu();
      break;
    case 82: 
      navigate(-1, 0);
      break;
    case 125: 
      this.current.switchView();
      break;
    case 119: 
      // Home on a page of command 'P' loads the start page, or goes back in history when there is
      // none or it is ignored; when there is no earlier entry either, string 65 is loaded.
      if (pageCommand == 'P')
      {
        if ((Browser.ignoreStartPage) || (Browser.startPage == null) || (Browser.startPage.length() <= 0))
        {
          navigate(-1, 65);
          break;
        }
        Browser.screen.load(Browser.startPage);
      }
      else if (pageCommand == 'H')
      {
        DelayedTask.runNow();
      }
      else
      {
        Browser.screen.closePanel(this);
      }
      break;
    case 120: 
      // Only the main panel (flag 1) treats 120 as Back; other panels simply close.
      if (!hasFlag(1))
      {
        Browser.screen.closePanel(this);
      }
      else
      {
        navigate(-1, 65);
        break;
      }
      break;
    case 83: 
      navigate(1, 0);
      break;
    case 122: 
      // Save: on an 'I' page the page commits and history goes back; on 'f' or 'e' the parent
      // reloads only when apply returns true; on 'Z' apply runs without a reload.
      if (pageCommand == 'I')
      {
        this.current.commit();
        navigate(-1, 0);
      }
      else if ((pageCommand == 'f') || (pageCommand == 'e'))
      {
        Browser.screen.closePanel(this);
        if (this.current.apply())
        {
          this.parent.animating = true;
          this.parent.reopenCurrent(true, false);
        }
      }
      else if (pageCommand == 'Z')
      {
        Browser.screen.closePanel(this);
        this.current.apply();
      }
      break;
    case 123: 
      this.current.setFocused(true);
      break;
    case 99: 
      moveEntry(1);
      break;
    case 98: 
      moveEntry(-1);
      break;
    case 79: 
      Browser.showOptions();
      break;
    case 84: 
      reopenCurrent(keepPosition, toggleImages);
      break;
    case 81: 
      this.current.reflow();
      break;
    default: 
      if (Browser.hasPrefix(href, "bookmark:"))
      {
        // bookmark:N loads the stored URL of bookmark N through the ext: path.
        Browser.screen.load("ext:" + Browser.bookmarkAt(Integer.parseInt(Browser.stripPrefix(href)))[0]);
      }
      else
      {
        Object[] data;
        if (Browser.hasPrefix(href, "history:"))
        {
          // history:N reuses the visited entry object itself rather than building a new one.
          data = (Object[])Browser.visited.elementAt(Integer.parseInt(Browser.stripPrefix(href)));
        }
        else
        {
          if (Browser.hasPrefix(href, "ext:"))
          {
            href = Browser.stripPrefix(href);
            // External targets shorter than four characters after the prefix are ignored.
            if (href.length() < 4) {
              return;
            }
          }
          // A new four-slot entry holds only the URL and the base URL used to resolve it.
          data = new Object[4];
          data[0] = href;
          data[3] = baseUrl;
        }
        open(data, postData, false, toggleImages, false, false);
      }
      break;
    }
  }
  
  /**
   * Opens the entry offset steps away; with no such entry it loads the page of string message, or
   * does nothing when message is 0.
   */
  private void navigate(int offset, int message)
  {
    if (!hasEntryAt(offset))
    {
      if (message > 0) {
        Browser.screen.load(Browser.getString(message));
      }
      return;
    }
    // Setting pendingIndex makes setCurrent overwrite that slot instead of appending, and offset <
    // 0 marks the move as going back.
    this.pendingIndex = (this.historyIndex + offset);
    open((Object[])this.history.elementAt(this.pendingIndex), null, false, false, false, offset < 0);
  }
  
  /**
   * Swaps the shown bookmark with its neighbour, saves the list, moves focus the same way so it
   * stays on the moved item, then reloads; animating makes setCurrent redraw instead of sliding.
   */
  private void moveEntry(int offset)
  {
    int cur = bookmarkIndex();
    int newpos = cur + offset;
    if (Browser.bookmarks != null)
    {
      Object cv = Browser.bookmarks.elementAt(cur);
      Object nv = Browser.bookmarks.elementAt(newpos);
      Browser.bookmarks.setElementAt(cv, newpos);
      Browser.bookmarks.setElementAt(nv, cur);
      Page.saveBookmarks();
    }
    handleAction(offset > 0 ? Canvas.DOWN : Canvas.UP, 0);
    this.animating = true;
    reopenCurrent(true, false);
  }
  
  /**
   * When the page changes and a buffer exists, the outgoing page is painted into it and a slide
   * starts: the full buffer width forward when pendingIndex >= historyIndex, the negative width
   * backward.
   */
  private void setCurrent(Page page, boolean movingBack)
  {
    if (this.current != page)
    {
      if (this.current != null)
      {
        if (this.buffer != null)
        {
          Graphics g = this.buffer.getGraphics();
          this.bufferOffsetX = 0;
          this.bufferOffsetY = 0;
          Browser.fillRect(g, 0, 0, this.buffer.getWidth(), this.buffer.getHeight(), 16777215);
          this.current.paintContent(g, -this.current.getScrollX(), -this.current.getScrollY());
          // animating asks for a plain redraw, so the flag is consumed here and no slide starts.
          if (this.animating)
          {
            this.dirty = true;
            this.animating = false;
          }
          else
          {
            Browser.slideActive = true;
            this.slideDelta = (this.pendingIndex >= this.historyIndex ? this.buffer.getWidth() : -this.buffer.getWidth());
            this.slideTarget = this.slideDelta;
            this.slideStartTime = ((int)System.currentTimeMillis());
          }
        }
        // The outgoing page gets key code 0 before the new page is attached.
        sendKey(0);
        // Auto-focus is skipped when going back or in touch mode, leaving focus where the
        // returning user left it.
        if ((page.autoFocus) && (!movingBack) && (!Browser.touchMode)) {
          page.setFocused(true);
        }
        page.attach();
        // Copying the new page's scroll position makes the next drawContent see zero scroll delta
        // rather than the jump between pages.
        this.scrollOffset = page.getScrollX();
        this.scrollY = page.getScrollY();
        this.current.getEntry();
      }
      else if (!movingBack)
      {
        page.setFocused(true);
      }
      page.attach();
      this.current = page;
      Browser.pageChanged();
    }
    Object[] data = this.current.getEntry();
    Page source = (Page)data[8];
    if (source != null)
    {
      // Only entries with a source page that is not excluded enter the visited list: an older
      // entry with the same URL is removed, the oldest is dropped at 30, and the entry is
      // appended.
      int x;
      if (!source.excludeFromVisited)
      {
        for (x = 0; x < Browser.visited.size(); x++) {
          if (data[0].equals(((Object[])Browser.visited.elementAt(x))[0]))
          {
            Browser.visited.removeElementAt(x);
            break;
          }
        }
        if (Browser.visited.size() >= 30) {
          Browser.visited.removeElementAt(0);
        }
        Browser.visited.addElement(data);
      }
    }
    if (!this.current.excludeFromHistory)
    {
      // New navigation advances the index unless the page replaces its entry; past 30 the oldest
      // entry is dropped, and setSize discards forward entries, e.g. 5 entries at index 2 become
      // entries 0 to 3 with the new page last.
      if ((this.pendingIndex == -1) || (this.pendingIndex == this.historyIndex))
      {
        if (!this.current.replacesEntry) {
          this.historyIndex += 1;
        }
        if (this.historyIndex > 30)
        {
          this.history.removeElementAt(0);
          this.historyIndex -= 1;
        }
        this.history.setSize(this.historyIndex);
        this.history.addElement(data);
        this.pendingIndex = this.historyIndex;
      }
      else
      {
        // Back or forward navigation stores the entry into the slot it came from.
        this.historyIndex = this.pendingIndex;
        this.history.setElementAt(data, this.historyIndex);
      }
    }
  }
  
  public final int clampedCursorY()
  {
    return Math.max(0, Math.min(visibleHeight() - 1, this.current.getCursorY()));
  }
  
  public final void updateSoftKeys()
  {
    Browser.leftSoftKey = 0;
    // Back (4) when there is an entry to go back to, else Exit (18).
    Browser.rightSoftKey = hasEntryAt(-1) ? 4 : 18;
    if (this.current != null)
    {
      // Sub-pages show key 12 on the right outside touch mode, but Back when the previous history
      // entry's source page is this page; a page's own soft keys, when 0 or more, override both.
      if (this.current.isSubPage())
      {
        if (!Browser.touchMode) {
          Browser.rightSoftKey = 12;
        }
        if ((this.historyIndex > 0) && (((Object[])this.history.elementAt(this.historyIndex - 1))[8] == this.current)) {
          Browser.rightSoftKey = 4;
        }
      }
      if (this.current.leftSoftKey >= 0) {
        Browser.leftSoftKey = this.current.leftSoftKey;
      }
      if (this.current.rightSoftKey >= 0) {
        Browser.rightSoftKey = this.current.rightSoftKey;
      }
    }
  }
  
  public final boolean hasEntryAt(int historyOffset)
  {
    // True when historyIndex + historyOffset is a valid history slot; false for any offset while
    // the history is empty.
    return (this.historyIndex + historyOffset >= 0) && (this.historyIndex + historyOffset < this.history.size());
  }
  
  /**
   * Bookmark number from a location of the form bookmark:N, or -1 for any other page.
   */
  public final int bookmarkIndex()
  {
    String location = this.current.getLocation();
    if (Browser.hasPrefix(location, "bookmark:")) {
      return Integer.parseInt(Browser.stripPrefix(location));
    }
    return -1;
  }
  
  public final void reload()
  {
    reopenCurrent(false, false);
  }
  
  /**
   * Forces a fresh load of the current entry with the same post data; no-op without a current
   * page.
   */
  private void reopenCurrent(boolean keepPosition, boolean toggleImages)
  {
    if (this.current == null) {
      return;
    }
    open(this.current.getEntry(), this.current.postData, true, toggleImages, keepPosition, false);
  }
  
  /**
   * Cancels the active page unless it has reached state 5 or is internal.
   */
  public final void releaseCurrent()
  {
    Page page;
    if (((page = activePage()) != null) && (page.state != 5) && (!page.isInternal())) {
      page.cancel();
    }
  }
  
  /**
   * Replaces any existing fragment in the entry's URL with the anchor, first copies the old
   * position into the current history entry, then shifts the stored position; e.g. {10, 20, 100,
   * 200} with anchor at (10, 80) becomes {10, 80, 100, 260}.
   */
  public final void scrollToAnchor(int x, int y, String anchor)
  {
    Object[] data = this.current.getEntry();
    int hash = ((String)data[0]).indexOf('#');
    if (hash >= 0) {
      data[0] = ((String)data[0]).substring(0, hash);
    }
    data[0] = data[0] + "#" + anchor;
    int[] position = (int[])data[7];
    System.arraycopy(position, 0, ((Object[])this.history.elementAt(this.historyIndex))[7], 0, 4);
    position[2] += x - position[0];
    position[3] += y - position[1];
    position[0] = x;
    position[1] = y;
    open(data, null, false, false, false, false);
  }
  
  /**
   * Eases slideDelta toward 0 and moves scrollOffset by the same change, so drawContent renders
   * the slide as a horizontal scroll of the buffer.
   */
  public final void tick(boolean decayDrag)
  {
    if (this.current != null) {
      this.current.tick(decayDrag);
    }
    this.scrollOffset -= this.slideDelta;
    this.slideDelta = Browser.ease(this.slideDelta, 0, this.slideTarget, this.slideStartTime);
    this.scrollOffset += this.slideDelta;
  }
  
  /**
   * Maps game actions and number keys to page actions; pageWidth and pageHeight are the scroll
   * step for 4, 6, 2 and 8.
   */
  public final void handleAction(int command, int repeating)
  {
    int pageWidth = this.current.viewWidth();
    int pageHeight = this.current.viewHeight();
    switch (command)
    {
    case Canvas.UP: 
      this.current.moveFocus(0, -1, repeating);
      break;
    case Canvas.DOWN: 
      this.current.moveFocus(0, 1, repeating);
      break;
    case Canvas.LEFT: 
      // In a menu, LEFT closes the menu and RIGHT expands the focused item instead of moving
      // focus.
      if (hasFlag(2))
      {
        Browser.screen.closePanel(this);
        return;
      }
      this.current.moveFocus(-1, 0, repeating);
      break;
    case Canvas.RIGHT: 
      if (hasFlag(2))
      {
        this.current.expandFocused();
      }
      else
      {
        this.current.moveFocus(1, 0, repeating);
        break;
      }
      break;
    case Canvas.FIRE: 
      this.current.activate();
      break;
    case Canvas.KEY_NUM1: 
      this.current.jumpToStart();
      break;
    case Canvas.KEY_NUM2: 
      this.current.scrollBy(0, -pageHeight, true, true);
      break;
    case Canvas.KEY_NUM8: 
      this.current.scrollBy(0, pageHeight, true, true);
      break;
    case Canvas.KEY_NUM6: 
      this.current.scrollBy(pageWidth, 0, true, true);
      break;
    case Canvas.KEY_NUM4: 
      this.current.scrollBy(-pageWidth, 0, true, true);
      break;
    case Canvas.KEY_NUM5: 
      this.current.setFocused(!this.current.isFocused());
      break;
    case Canvas.KEY_NUM0: 
      Browser.screen.fullScreenRequested = true;
    }
  }
  
  /**
   * Draws the page's overlay layer clipped to the content area, excluding the scrollbars.
   */
  public final void paint(Graphics g)
  {
    Browser.clip(g, this.left, this.top, this.contentWidth, visibleHeight());
    this.current.paintOverlay(g, this.left, this.top);
  }
  
  /**
   * Draws the frame and shadow for modes 2 and 8, then the scrollbars and page; a page below state
   * 4 is shown as a white box.
   */
  public final void drawContent(Graphics g)
  {
    switch (this.mode)
    {
    case 2: 
    case 8: 
      g.setColor(Browser.frameColors[3]);
      g.drawRect(this.left, this.top, this.width - 1, this.height - 1);
      Browser.fillGradient(g, this.left + 3, this.top + 2, this.width - 6, this.height - 3, Browser.colors[6], Browser.colors[4]);
      g.setColor(Browser.colors[4]);
      g.drawRect(this.left + 1, this.top + 1, this.width - 3, this.height - 3);
      g.setColor(Browser.colors[5]);
      g.drawLine(this.left + 2, this.top + 2, this.left + 2, this.top + this.height - 2);
      g.drawLine(this.left + this.width - 3, this.top + 2, this.left + this.width - 3, this.top + this.height - 2);
      if ((Browser.translucencySupported) && (!Browser.noShadows))
      {
        int right = this.left + this.width;
        int bottom = this.top + this.height;
        g.drawImage(Browser.shadowTopRight, right, this.top, 0);
        for (int y = this.top + 4; y < bottom; y++) {
          g.drawImage(Browser.shadowRight, right, y, 0);
        }
        g.drawImage(Browser.shadowBottomRight, right, bottom, 0);
        int x = this.left + 4;
        while (x < right)
        {
          g.drawImage(Browser.shadowBottom, x, bottom, 0);x++;
        }
        g.drawImage(Browser.shadowBottomLeft, this.left, bottom, 0);
      }
      break;
    }
    if ((this.current == null) || (this.current.state < 4))
    {
      Browser.fillRect(g, this.left, this.top, this.width, this.height, 16777215);
      return;
    }
    // Holding the page's lock keeps it from changing while it is painted; the deltas are the
    // scroll since the previous paint.
    synchronized (this.current)
    {
      int scrollXDelta = this.current.getScrollX() - this.scrollOffset;
      int scrollYDelta = this.current.getScrollY() - this.scrollY;
      this.scrollOffset += scrollXDelta;
      this.scrollY += scrollYDelta;
      Browser.clip(g, this.left, this.top, this.width, this.height);
      int cw = this.contentWidth;
      int ch = visibleHeight();
      // A vertical scrollbar is drawn when the panel is wider than its content area, a horizontal
      // one when visibleHeight is less than the panel height.
      if (cw != this.width)
      {
        g.setColor(Browser.colors[16]);
        g.drawLine(this.left + cw, this.top, this.left + cw, this.top + ch - 1);
        g.drawLine(this.left + this.width - 1, this.top, this.left + this.width - 1, this.top + this.height - 1);
        g.setColor(Browser.colors[21]);
        g.drawLine(this.left + cw + 1, this.top, this.left + cw + 1, this.top + ch);
        g.setColor(Browser.colors[22]);
        g.drawLine(this.left + cw + 2, this.top, this.left + cw + 2, this.top + ch + 1);
        g.setColor(Browser.colors[23]);
        g.drawLine(this.left + cw + 3, this.top, this.left + cw + 3, this.top + ch + 2);
        Browser.fillRect(g, this.left + cw + 4, this.top, Browser.scrollbarSize - 5, ch + 4, Browser.colors[24]);
        Browser.drawThumb(g, this.left + cw, this.top + thumbTop(), Browser.scrollbarSize - 1, thumbHeight());
      }
      if (ch != this.height)
      {
        g.setColor(Browser.colors[16]);
        g.drawLine(this.left, this.top + ch, this.left + cw, this.top + ch);
        g.drawLine(this.left, this.top + this.height - 1, this.left + this.width, this.top + this.height - 1);
        g.setColor(Browser.colors[21]);
        g.drawLine(this.left, this.top + ch + 1, this.left + cw + 1, this.top + ch + 1);
        g.setColor(Browser.colors[22]);
        g.drawLine(this.left, this.top + ch + 2, this.left + cw + 2, this.top + ch + 2);
        g.setColor(Browser.colors[23]);
        g.drawLine(this.left, this.top + ch + 3, this.left + cw + 3, this.top + ch + 3);
        Browser.fillRect(g, this.left, this.top + ch + 4, this.width - 1, Browser.scrollbarSize - 5, Browser.colors[24]);
        Browser.drawThumb(g, this.left + thumbLeft(), this.top + ch, thumbWidth(), Browser.scrollbarSize - 1);
      }
      Browser.resetClip(g);
      Browser.clip(g, this.left, this.top, this.contentWidth, visibleHeight());
      if ((g.getClipWidth() > 0) && (g.getClipHeight() > 0))
      {
        if (this.buffer != null)
        {
          Graphics bg = this.buffer.getGraphics();
          // The ring seam moves by the scroll delta, wrapped into range; e.g. buffer width 200,
          // offset 190, delta +30 gives 20.
          this.bufferOffsetX = ((this.bufferOffsetX + scrollXDelta) % this.buffer.getWidth());
          if (this.bufferOffsetX < 0) {
            this.bufferOffsetX += this.buffer.getWidth();
          }
          this.bufferOffsetY = ((this.bufferOffsetY + scrollYDelta) % this.buffer.getHeight());
          if (this.bufferOffsetY < 0) {
            this.bufferOffsetY += this.buffer.getHeight();
          }
          // Diagonal scrolls, or scrolling along one axis while the buffer is wrapped on the
          // other, cannot be patched as one strip, so the whole buffer is redrawn.
          if ((scrollXDelta != 0) && (scrollYDelta != 0)) {
            this.dirty = true;
          } else if (((scrollYDelta != 0) && (this.bufferOffsetX != 0)) || ((scrollXDelta != 0) && (this.bufferOffsetY != 0))) {
            this.dirty = true;
          } else {
            this.current.updateDirty(this.slideDelta - this.scrollOffset, -this.scrollY);
            // The strip to repaint is the newly exposed edge, e.g. scrolling down 30 in a 300 px
            // buffer gives dy 270 and height 30; without scrolling the page's dirty rectangle is
            // used instead.
            int dx = scrollXDelta > 0 ? this.buffer.getWidth() - scrollXDelta : 0;
            int dy = scrollYDelta > 0 ? this.buffer.getHeight() - scrollYDelta : 0;
            int width = scrollYDelta == 0 ? Math.abs(scrollXDelta) : this.buffer.getWidth();
            int height = scrollXDelta == 0 ? Math.abs(scrollYDelta) : this.buffer.getHeight();
            if (width == 0)
            {
              dx = this.current.dirtyX;
              dy = this.current.dirtyY;
              width = this.current.dirtyWidth;
              height = this.current.dirtyHeight;
            }
            else if ((this.current.dirtyWidth > 0) && (this.current.dirtyHeight > 0) && (Browser.intersects(this.current.dirtyX, this.current.dirtyY, this.current.dirtyWidth, this.current.dirtyHeight, 0, 0, this.buffer.getWidth(), this.buffer.getHeight())))
            {
              // The page's dirty rectangle, when it touches the buffer, is merged into the strip
              // as their bounding box.
              if (this.current.dirtyX < dx)
              {
                width += dx - this.current.dirtyX;
                dx = this.current.dirtyX;
              }
              width = Math.max(dx + width, this.current.dirtyX + this.current.dirtyWidth) - dx;
              if (this.current.dirtyY < dy)
              {
                height += dy - this.current.dirtyY;
                dy = this.current.dirtyY;
              }
              height = Math.max(dy + height, this.current.dirtyY + this.current.dirtyHeight) - dy;
            }
            // A region crossing the ring seam would need two paints, so the whole buffer is
            // redrawn instead.
            if (((dx < this.buffer.getWidth() - this.bufferOffsetX) && (dx + width > this.buffer.getWidth() - this.bufferOffsetX)) || ((dy < this.buffer.getHeight() - this.bufferOffsetY) && (dy + height > this.buffer.getHeight() - this.bufferOffsetY))) {
              this.dirty = true;
            } else {
              if (dx < 0)
              {
                width += dx;
                dx = 0;
              }
              if (dy < 0)
              {
                height += dy;
                dy = 0;
              }
              // The region is moved into ring coordinates; when it starts past the buffer end it
              // is wrapped to the start and cut at the seam.
              int destX = dx + this.bufferOffsetX;
              int destY = dy + this.bufferOffsetY;
              int originX = this.bufferOffsetX;
              int originY = this.bufferOffsetY;
              if (destX >= this.buffer.getWidth())
              {
                destX -= this.buffer.getWidth();
                originX -= this.buffer.getWidth();
                width = Math.min(destX + width, this.bufferOffsetX) - destX;
              }
              if (destY >= this.buffer.getHeight())
              {
                destY -= this.buffer.getHeight();
                originY -= this.buffer.getHeight();
                height = Math.min(destY + height, this.bufferOffsetY) - destY;
              }
              // Clipping from -slideDelta keeps the part still showing the outgoing page from
              // being overwritten during a slide.
              bg.setClip(Math.max(destX, -this.slideDelta), destY, width, height);
              if ((bg.getClipWidth() > 0) && (bg.getClipHeight() > 0))
              {
                Browser.fillRect(bg, 0, 0, this.buffer.getWidth(), this.buffer.getHeight(), 16777215);
                this.current.paintContent(bg, this.slideDelta + originX - this.scrollOffset, originY - this.scrollY);
                if (Browser.debug())
                {
                  bg.setColor(65280);
                  bg.drawRect(bg.getClipX(), bg.getClipY(), bg.getClipWidth() - 1, bg.getClipHeight() - 1);
                }
              }
            }
          }
          // A full redraw restarts the ring with its horizontal seam at the slide position and
          // paints the new page only outside the area left to the outgoing page.
          if (this.dirty)
          {
            this.dirty = false;
            if (this.slideDelta > 0) {
              this.bufferOffsetX = (this.buffer.getWidth() - this.slideDelta);
            } else {
              this.bufferOffsetX = (-this.slideDelta);
            }
            this.bufferOffsetY = 0;
            bg.setClip(Math.max(0, -this.slideDelta), 0, Math.min(this.buffer.getWidth(), this.buffer.getWidth() - this.slideDelta), this.buffer.getHeight());
            Browser.fillRect(bg, 0, 0, this.buffer.getWidth(), this.buffer.getHeight(), 16777215);
            this.current.paintContent(bg, -this.scrollOffset, -this.scrollY);
          }
          // The buffer is shown in two pieces around the seam: horizontally when bufferOffsetX is
          // set, otherwise vertically.
          if (this.bufferOffsetX != 0)
          {
            g.drawImage(this.buffer, this.left - this.bufferOffsetX, this.top, Graphics.TOP | Graphics.LEFT);
            Browser.clip(g, this.left + this.buffer.getWidth() - this.bufferOffsetX, this.top, this.bufferOffsetX, visibleHeight());
            g.drawImage(this.buffer, this.left + this.buffer.getWidth() - this.bufferOffsetX, this.top, Graphics.TOP | Graphics.LEFT);
            Browser.resetClip(g);
            if (Browser.debug())
            {
              g.setColor(16711680);
              g.drawLine(this.left + this.buffer.getWidth() - this.bufferOffsetX, this.top, this.left + this.buffer.getWidth() - this.bufferOffsetX, this.top + this.height);
            }
          }
          else
          {
            g.drawImage(this.buffer, this.left, this.top - this.bufferOffsetY, Graphics.TOP | Graphics.LEFT);
            Browser.clip(g, this.left, this.top + this.buffer.getHeight() - this.bufferOffsetY, this.contentWidth, this.bufferOffsetY);
            g.drawImage(this.buffer, this.left, this.top + this.buffer.getHeight() - this.bufferOffsetY, Graphics.TOP | Graphics.LEFT);
            Browser.resetClip(g);
            if (Browser.debug())
            {
              g.setColor(16711680);
              g.drawLine(this.left, this.top + this.buffer.getHeight() - this.bufferOffsetY, this.left + this.width, this.top + this.buffer.getHeight() - this.bufferOffsetY);
            }
          }
        }
        else
        {
          // Without a buffer there is no slide; main panels and dialogs are cleared to white, and
          // overlays get a translucent fill where supported, otherwise an opaque colour.
          this.slideDelta = 0;
          if ((hasFlag(1)) || (hasFlag(4))) {
            Browser.fillRect(g, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 16777215);
          }
          if (hasFlag(16)) {
            if (Browser.translucencySupported) {
              Browser.fillTranslucent(g, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), -822083584);
            } else {
              Browser.fillRect(g, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 3092271);
            }
          }
          this.current.paintContent(g, this.left - this.scrollOffset, this.top - this.scrollY);
        }
        this.current.paintForeground(g, this.left + this.slideDelta - this.scrollOffset, this.top - this.scrollY);
      }
      Browser.resetClip(g);
    }
  }
  
  /**
   * Presses right of the content area hit the vertical scrollbar and presses below visibleHeight
   * the horizontal one: before the thumb steps back, on it starts a drag, after it steps forward;
   * dragMode 1 to 6 records which, and 0 means the page.
   */
  public final void onPress(int x, int y)
  {
    x -= this.left;
    y -= this.top;
    if (x >= this.contentWidth)
    {
      if (y < thumbTop())
      {
        this.dragMode = 1;
        this.current.scrollBy(0, -this.current.stepY(), false, true);
      }
      else if (y < thumbTop() + thumbHeight())
      {
        this.dragMode = 2;
        // The grab offset inside the thumb keeps the thumb from jumping to the pointer when
        // dragging starts.
        this.dragOffset = (y - thumbTop());
      }
      else
      {
        this.dragMode = 3;
        this.current.scrollBy(0, this.current.stepY(), false, true);
      }
    }
    else if (y >= visibleHeight())
    {
      if (x < thumbLeft())
      {
        this.dragMode = 4;
        this.current.scrollBy(-this.current.stepX(), 0, true, true);
      }
      else if (x < thumbLeft() + thumbWidth())
      {
        this.dragMode = 5;
        this.dragOffset = (x - thumbLeft());
      }
      else
      {
        this.dragMode = 6;
        this.current.scrollBy(this.current.stepX(), 0, true, true);
      }
    }
    else
    {
      this.dragMode = 0;
      this.current.pointerPressed(x, y);
    }
  }
  
  /**
   * Only presses that went to the page are released to it; scrollbar presses need no release.
   */
  public final void onRelease(int x, int y)
  {
    if (this.dragMode == 0) {
      this.current.pointerReleased();
    }
  }
  
  /**
   * Thumb drags pass the new thumb start and the track length to the page; other drag modes are
   * ignored.
   */
  public final void onDrag(int x, int y)
  {
    x -= this.left;
    y -= this.top;
    if (this.dragMode == 2) {
      this.current.dragVerticalThumb(y - this.dragOffset, visibleHeight() - thumbHeight());
    } else if (this.dragMode == 5) {
      this.current.dragHorizontalThumb(x - this.dragOffset, this.contentWidth - thumbWidth());
    } else if (this.dragMode == 0) {
      this.current.pointerDragged(x, y);
    }
  }
  
  /**
   * Allocates only the two pads, which computeHmac feeds as message data: 32 bytes of outerPad and
   * 64 of innerPad; no layout is done.
   */
  public Panel()
  {
    this.innerPad = new byte[64];
    this.outerPad = new byte[32];
  }
  
  /**
   * Class loading registers the class with id 6 and installs the key.
   */
  static
  {
    Static.regClass(6);
    cinitclone();
  }
  
  /**
   * The 160 passed with the key is handed on unchanged.
   */
  public static void cinitclone()
  {
    // Uses the application property key when present, otherwise the built-in string; either is
    // passed through Browser.decodeKey before Browser.setKey.
    Browser.setKey(Browser.decodeKey(Browser.getProperty("key") != null ? Browser.getProperty("key") : "ceff4879e21462253a3c6ce7d5996e1596fbc9d5301fa918b4c717723583ffb263d700b3b865476c5c2127954716355d9943b5ed18e64365fbef7fdebf0162ebfdc19fbb707b6effd8b0d3c69ad687436c82f8902be7707c226789929ae503e41ac690fbd5fd0d77906a1a77b980e9c7b9ea8d2565c41cf59e4b899edbc83f544d3ed98c377bd6b5edbab11381b86139e420b1f47d3b283e67afe45102e8f9bd"), 160);
  }
  
  /**
   * Digest role: height counts the bytes in the 4-byte word buffer outerPad, and maxWidth the
   * total bytes hashed; a full word goes to loadWord.
   */
  private void addByte(int b)
  {
    this.outerPad[(this.height++)] = ((byte)b);
    if (this.height == this.outerPad.length)
    {
      loadWord(this.outerPad, 0);
      this.height = 0;
    }
    this.maxWidth += 1;
  }
  
  private void loadWord(byte[] in, int offset)
  {
    // Packs four bytes big-endian into the next schedule word; contentWidth counts loaded words
    // and a 16th word triggers processBlock.
    this.schedule[(this.contentWidth++)] = ((in[offset] & 0xFF) << 24 | (in[(offset + 1)] & 0xFF) << 16 | (in[(offset + 2)] & 0xFF) << 8 | in[(offset + 3)] & 0xFF);
    if (this.contentWidth == 16) {
      processBlock();
    }
  }
  
  /**
   * First completes any partial word byte by byte, then loads whole words directly, then buffers
   * the leftover bytes. The middle loop stops while more than four bytes remain, so a tail of
   * exactly four bytes also goes through addByte.
   */
  public void update(byte[] in, int inOffset, int inLength)
  {
    // Finishes a partly filled word first, so the direct loads below start on a word boundary.
    while ((this.height != 0) && (inLength > 0))
    {
      addByte(in[inOffset]);
      inOffset++;
      inLength--;
    }
    while (inLength > this.outerPad.length)
    {
      loadWord(in, inOffset);
      inOffset += this.outerPad.length;
      inLength -= this.outerPad.length;
      this.maxWidth += this.outerPad.length;
    }
    while (inLength > 0)
    {
      addByte(in[inOffset]);
      inOffset++;
      inLength--;
    }
  }
  
  /**
   * The bit length is taken as an int, so it covers lengths below 2^29 bytes and the upper length
   * word schedule[14] stays 0.
   */
  public void finish(byte[] out)
  {
    int bitLength = this.maxWidth << 3;
    // A 0x80 byte is appended and zeros fill the word; e.g. 3 bytes hashed give bitLength 24, the
    // 0x80 completes word 0, and one block carries the length in word 15.
    addByte(128);
    while (this.height != 0) {
      addByte(0);
    }
    // With 15 words loaded the length no longer fits, so that block is processed first and the
    // length goes into an otherwise empty block.
    if (this.contentWidth > 14) {
      processBlock();
    }
    this.schedule[15] = bitLength;
    processBlock();
    // The eight state words are written out in order from offset 0, so out needs 32 bytes; the
    // digest is then reset for reuse.
    Browser.putInt(this.dragOffset, out, 0);
    Browser.putInt(this.dragMode, out, 4);
    Browser.putInt(this.slideStartTime, out, 8);
    Browser.putInt(this.slideTarget, out, 12);
    Browser.putInt(this.bufferOffsetY, out, 16);
    Browser.putInt(this.left, out, 20);
    Browser.putInt(this.top, out, 24);
    Browser.putInt(this.width, out, 28);
    resetDigest();
  }
  
  /**
   * Clears the byte and word buffers and counters and loads the eight fixed starting state words
   * into the fields that hold them.
   */
  private void resetDigest()
  {
    this.maxWidth = 0;
    this.height = 0;
    for (int i = 0; i < this.outerPad.length; i++) {
      this.outerPad[i] = 0;
    }
    this.contentWidth = 0;
    for (int i = 0; i != this.schedule.length; i++) {
      this.schedule[i] = 0;
    }
    this.dragOffset = 1779033703;
    this.dragMode = -1150833019;
    this.slideStartTime = 1013904242;
    this.slideTarget = -1521486534;
    this.bufferOffsetY = 1359893119;
    this.left = -1694144372;
    this.top = 528734635;
    this.width = 1541459225;
  }
  
  private void processBlock()
  {
    // Expands the 16 loaded words into the 64-word schedule with the rotate and shift mixes of
    // each step.
    for (int i = 16; i <= 63; i++) {
      this.schedule[i] = ((this.schedule[(i - 2)] >>> 17 | this.schedule[(i - 2)] << 15) ^ (this.schedule[(i - 2)] >>> 19 | this.schedule[(i - 2)] << 13) ^ this.schedule[(i - 2)] >>> 10) + this.schedule[(i - 7)] + ((this.schedule[(i - 15)] >>> 7 | this.schedule[(i - 15)] << 25) ^ (this.schedule[(i - 15)] >>> 18 | this.schedule[(i - 15)] << 14) ^ this.schedule[(i - 15)] >>> 3) + this.schedule[(i - 16)];
    }
    int a = this.dragOffset;
    int b = this.dragMode;
    int c = this.slideStartTime;
    int d = this.slideTarget;
    int e = this.bufferOffsetY;
    int f = this.left;
    int g = this.top;
    int h = this.width;
    int i = 0;
    // Eight passes of eight unrolled steps give 64 rounds; the variables rotate roles between
    // steps instead of being shifted.
    for (int r = 0; r < 8; r++)
    {
      h = h + Browser.sigma1Ch(e, f, g) + Browser.roundConstants[i] + this.schedule[(i++)];d = d + h;h += Browser.sigma0Maj(a, b, c);
      
      g = g + Browser.sigma1Ch(d, e, f) + Browser.roundConstants[i] + this.schedule[(i++)];c = c + g;g += Browser.sigma0Maj(h, a, b);
      
      f = f + Browser.sigma1Ch(c, d, e) + Browser.roundConstants[i] + this.schedule[(i++)];b = b + f;f += Browser.sigma0Maj(g, h, a);
      
      e = e + Browser.sigma1Ch(b, c, d) + Browser.roundConstants[i] + this.schedule[(i++)];a = a + e;e += Browser.sigma0Maj(f, g, h);
      
      d = d + Browser.sigma1Ch(a, b, c) + Browser.roundConstants[i] + this.schedule[(i++)];h = h + d;d += Browser.sigma0Maj(e, f, g);
      
      c = c + Browser.sigma1Ch(h, a, b) + Browser.roundConstants[i] + this.schedule[(i++)];g = g + c;c += Browser.sigma0Maj(d, e, f);
      
      b = b + Browser.sigma1Ch(g, h, a) + Browser.roundConstants[i] + this.schedule[(i++)];f = f + b;b += Browser.sigma0Maj(c, d, e);
      
      a = a + Browser.sigma1Ch(f, g, h) + Browser.roundConstants[i] + this.schedule[(i++)];e = e + a;a += Browser.sigma0Maj(b, c, d);
    }
    // Adds the round result into the state, then empties the schedule so the next block starts
    // from zero words.
    this.dragOffset += a;
    this.dragMode += b;
    this.slideStartTime += c;
    this.slideTarget += d;
    this.bufferOffsetY += e;
    this.left += f;
    this.top += g;
    this.width += h;
    this.contentWidth = 0;
    for (int j = 0; j < 16; j++) {
      this.schedule[j] = 0;
    }
  }
  
  /**
   * Byte arrays whose role depends on the constructor: key pads in HMAC instances, message data in
   * no-argument instances, and outerPad as the 4-byte word buffer in digest instances.
   */
  public byte[] innerPad;
  public byte[] outerPad;
  /**
   * 64-word message schedule; only digest instances allocate it.
   */
  public int[] schedule;
  public Panel innerHash;
  
  /**
   * variant is not used; the instance is a digest ready for update and finish.
   */
  public Panel(int variant)
  {
    this.outerPad = new byte[4];
    this.schedule = new int[64];
    resetDigest();
  }
  
  /**
   * Replaces any earlier HMAC state with a new one keyed by key.
   */
  public void startHmac(byte[] key)
  {
    this.innerHash = new Panel(key);
  }
  
  /**
   * Only the first 32 key bytes are used and the rest of each 64-byte pad stays zero before the
   * XOR with 0x36 (inner) and 0x5C (outer); the inner digest is primed with the inner pad.
   */
  private Panel(byte[] key)
  {
    this.parent = new Panel(0);
    this.outerPad = new byte[64];
    this.innerPad = new byte[64];
    System.arraycopy(key, 0, this.outerPad, 0, 32);
    System.arraycopy(key, 0, this.innerPad, 0, 32);
    for (int i = 0; i < 64; i++)
    {
      this.innerPad[i] = ((byte)(this.innerPad[i] ^ 0x36));
      this.outerPad[i] = ((byte)(this.outerPad[i] ^ 0x5C));
    }
    this.parent.update(this.innerPad, 0, 64);
  }
  
  /**
   * Authenticates this instance's 32-byte outerPad followed by its 64-byte innerPad into out, then
   * authenticates outerPad again and stores that tag back into outerPad, so each call works from a
   * new value.
   */
  public void computeHmac(byte[] out)
  {
    this.innerHash.hmacUpdate(this.outerPad, 32);
    this.innerHash.hmacUpdate(this.innerPad, 64);
    this.innerHash.finishDigest(out);
    this.innerHash.hmacUpdate(this.outerPad, 32);
    this.innerHash.finishDigest(this.outerPad);
  }
  
  public void hmacUpdate(byte[] data, int length)
  {
    this.parent.update(data, 0, length);
  }
  
  /**
   * Finishes the inner hash into out, hashes the outer pad and that result into out, then primes
   * the digest with the inner pad so the same key can authenticate the next message; out needs 32
   * bytes.
   */
  public void finishDigest(byte[] out)
  {
    this.parent.finish(out);
    this.parent.update(this.outerPad, 0, 64);
    this.parent.update(out, 0, 32);
    this.parent.finish(out);
    this.parent.update(this.innerPad, 0, 64);
  }
  
  /**
   * Opens the store without creating it; if that fails an empty vector is returned.
   */
  public static synchronized Vector readRecords(String name)
  {
    RecordStore store = null;
    Vector records = new Vector();
    int count;
    int index;
    try
    {
      store = RecordStore.openRecordStore(name, false);
      store.getSizeAvailable();
      count = store.getNumRecords();
      index = 1;
    }
    catch (Throwable t)
    {
      Page.closeStore(store);
      return records;
    }
    // Record ids run from 1; a RecordStoreException for one id skips it, and any other failure
    // stops reading and keeps what was read.
    while (index <= count)
    {
      try
      {
        records.addElement(store.getRecord(index));
      }
      catch (RecordStoreException e) {}
      catch (Throwable t)
      {
        break;
      }
      index++;
    }
    Page.closeStore(store);
    return records;
  }
  
  /**
   * Deletes and recreates the store; a single data record takes precedence over records, and false
   * is returned when any step, including close, throws.
   */
  public static synchronized boolean writeRecords(String name, byte[] data, Vector records)
  {
    RecordStore store = null;
    boolean ok = true;
    try
    {
      Browser.deleteStore(name);
      store = RecordStore.openRecordStore(name, true);
      if (data != null)
      {
        Browser.addRecord(store, data);
      }
      else if (records != null)
      {
        for (int i = 0; i < records.size(); i++) {
          Browser.addRecord(store, (byte[])records.elementAt(i));
        }
      }
    }
    catch (Throwable t)
    {
      ok = false;
    }
    try
    {
      store.closeRecordStore();
    }
    catch (Throwable t)
    {
      ok = false;
    }
    return ok;
  }
  
  /**
   * Clears the pending id, size and data lists and restores the first 16 values of state from
   * initialState.
   */
  public static synchronized void resetState()
  {
    Browser.pendingIds = new int[0];
    Browser.pendingSizes = new int[0];
    Browser.pendingData = null;
    System.arraycopy(Browser.initialState, 0, Browser.state, 0, 16);
  }
  
  public static void clears() {}
}

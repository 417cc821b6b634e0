/*
 * Lays out and runs one menu form. Items are appended with a tag equal to their index, then
 * activate() or layout() places the frame, splits over-tall text into pages when flag 256 is set,
 * measures the content and picks a selectable item. paint() draws the items that fall inside the
 * clipped frame, handing non-text items to the host's paintItem, then draws the frame edges and
 * the soft-key labels. handleKey() moves the selection, turns choice items, or passes an item to
 * the host through take(), which may open a submenu. The host is owner when it is set and the
 * shared static canvas otherwise.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A menu form: its items laid out in a frame, the selected item, the soft-key items and pages of text.
public final class Container {

    /**
     * Pixel gap added after every item, visible or not, when measuring, scrolling and painting.
     */
    private static final int SPACING = 2;

    static GameCanvasBase canvas;

    GameCanvasBase owner;
    Vector items = new Vector();
    int flags;
    int anchor = Graphics.TOP | Graphics.HCENTER;
    int centerX;
    int gap;
    int top;
    int width;
    int height;
    int frameHeight;
    int insetX;
    int insetY;
    /**
     * Where the search for a selectable item starts when the current one cannot be kept; a
     * negative value counts as 0.
     */
    int selection = -1;
    int defaultSelection;
    /**
     * -1 when no item is selectable; up and down then scroll the content instead of moving a
     * selection.
     */
    int selectedIndex = -1;
    LayoutItem selectedItem;
    LayoutItem leftItem;
    LayoutItem rightItem;
    LayoutItem confirmItem;
    LayoutItem backItem;
    /**
     * Null until splitPages runs; after that, items refers to a single page.
     */
    Vector[] pages;
    int pageIndex;
    // a page before this one
    boolean hasPreviousPage;
    // a page after this one
    boolean hasNextPage;
    /**
     * Makes sure the gap is added to top only once, however often layout runs.
     */
    private boolean placed;
    /**
     * Pixels of content scrolled above the frame, clamped by showSelection.
     */
    private int scroll;
    private int contentHeight;
    private int padY;

    public Container(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final LayoutItem addItem(int type, String text) {
        LayoutItem item = new LayoutItem(type, text);
        addItem(item);
        return item;
    }

    public final LayoutItem addItem(int type, Image image) {
        LayoutItem item = new LayoutItem(type, (int[]) null, image);
        addItem(item);
        return item;
    }

    public final void addItem(LayoutItem item) {
        item.tag = (byte) items.size();
        items.addElement(item);
    }

    public final void activate() {
        scroll = 0;
        layout();
    }

    // Places the frame below its gap, cuts long text into pages and keeps a selectable item selected
    public final void layout() {
        if (!placed) {
            top += gap;
            placed = true;
        }
        // This runs at most once, because pages is no longer null afterwards and items is only
        // page 0, so later measuring sees that page.
        if ((flags & 256) != 0 && pages == null && measure(items) > height - 2 * insetY) {
            splitPages();
        }
        contentHeight = measure(items);
        // a form with insets (the statistics) shows all its rows; the insets give way where its height leaves no room
        padY = Math.max(0, Math.min(insetY, (height - contentHeight) / 2));
        // With insetY 10 and height 100, content of 90 gives padY 5 and a frame of 100, while
        // content of 120 gives padY 0 and a frame of 120. A form with no insets is capped at its
        // height and scrolls instead.
        frameHeight = insetY > 0 ? contentHeight + 2 * padY : Math.min(height, contentHeight);
        if (selectedItem != null && selectedItem.isSelectable() && items.contains(selectedItem)) {
            selectedIndex = items.indexOf(selectedItem);
        } else {
            selectedItem = null;
            selectedIndex = -1;
            int size = items.size();
            for (int i = 0; i < size; i++) {
                // Tries indices in a circle from selection: with selection 3 and 5 items, the
                // order is 3, 4, 0, 1, 2. With no items the loop does not run.
                int index = (Math.max(0, selection) + i) % size;
                if (item(index).isSelectable()) {
                    selectedIndex = index;
                    selectedItem = item(index);
                    break;
                }
            }
        }
        showSelection();
    }

    private void splitPages() {
        Vector all = items;
        Vector list = new Vector();
        Vector page = new Vector();
        int used = 0;
        for (int i = 0; i < all.size(); i++) {
            LayoutItem item = (LayoutItem) all.elementAt(i);
            int h = itemHeight(item) + SPACING;
            // The page.size() test gives every page at least one item, even one taller than the
            // room. With 50 pixels of room and items of 20 each, the third item would need 60, so
            // it starts a new page.
            if (used + h > height - 2 * insetY && page.size() > 0) {
                list.addElement(page);
                page = new Vector();
                used = 0;
            }
            page.addElement(item);
            used += h;
        }
        list.addElement(page);
        pages = new Vector[list.size()];
        list.copyInto(pages);
        pageIndex = 0;
        hasPreviousPage = false;
        hasNextPage = pages.length > 1;
        // Only page 0 becomes the live item list; the other pages stay in pages, and the page
        // flags feed the frame edges in paint().
        items = pages[0];
    }

    private LayoutItem item(int index) {
        return (LayoutItem) items.elementAt(index);
    }

    private int measure(Vector list) {
        int total = 0;
        for (int i = 0; i < list.size(); i++) {
            total += itemHeight((LayoutItem) list.elementAt(i)) + SPACING;
        }
        return total;
    }

    private int itemHeight(LayoutItem item) {
        // A hidden item takes no height, though measure and itemTop still add SPACING after it.
        if (!item.visible) {
            return 0;
        }
        if (item.type == 2) {
            return textLines(item).length * FontRenderer.getAdvance(item.fontId);
        }
        return item.getHeight();
    }

    private String[] textLines(LayoutItem item) {
        // The wrap width is the frame width minus both insets and another 8 pixels.
        return wrapText((String) item.content, width - 2 * insetX - 8, item.fontId);
    }

    private int itemTop(int index) {
        int y = 0;
        for (int i = 0; i < index; i++) {
            y += itemHeight(item(i)) + SPACING;
        }
        return y;
    }

    private void showSelection() {
        // view is the part of the frame that shows content. If the view is 60, scroll is 0 and the
        // selected item spans 50 to 70, scroll becomes 10.
        int view = frameHeight - 2 * padY;
        if (selectedIndex >= 0) {
            int y = itemTop(selectedIndex);
            if (y < scroll) {
                scroll = y;
            } else if (y + itemHeight(selectedItem) > scroll + view) {
                scroll = y + itemHeight(selectedItem) - view;
            }
        }
        // When the content is shorter than the view, the upper bound is negative and scroll
        // settles at 0.
        scroll = Math.max(0, Math.min(scroll, contentHeight - view));
    }

    public final void paint(Graphics g) {
        GameCanvasBase host = owner != null ? owner : canvas;
        boolean centered = (anchor & Graphics.HCENTER) != 0;
        int x = centered ? centerX : centerX + insetX;
        int itemAnchor = centered ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT;
        // The screen y of the first item: the frame top, plus padding, minus what is scrolled off.
        int y = top + padY - scroll;
        for (int i = 0; i < items.size(); i++) {
            LayoutItem item = item(i);
            int h = itemHeight(item);
            // The translation and clip are reset for every item, because the translate(0, y) below
            // moves the origin before the host draws.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, top, GameCanvasBase.screenWidth, frameHeight);
            // Only items that overlap the frame are drawn, but y advances for all of them, so the
            // later items stay in place.
            if (h > 0 && y + h > top && y < top + frameHeight) {
                if (item.type == 2) {
                    String[] lines = textLines(item);
                    for (int n = 0; n < lines.length; n++) {
                        FontRenderer.drawString(item.fontId, lines[n], x, y + n * FontRenderer.getAdvance(item.fontId), itemAnchor);
                    }
                } else {
                    byte font = item.fontId;
                    // The focus font is swapped in for the selected item only and restored after
                    // paintItem, so the stored font does not change.
                    if (item == selectedItem && item.focusFontId != 0) {
                        item.fontId = item.focusFontId;
                    }
                    // the item is drawn at its x; what the owner draws beside it (a figure at the right) has screen x;
                    // a statistics row (type 1, index 1) starts at the frame's left edge, clear of its figure
                    boolean row = item.type == 1 && item.index == 1;
                    item.offsetX = (short) (row ? centerX - width / 2 + SPACING : x);
                    g.translate(0, y);
                    host.paintItem(this, item, row ? Graphics.TOP | Graphics.LEFT : itemAnchor);
                    item.fontId = font;
                }
            }
            y += h + SPACING;
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        // The flags give more content below, content scrolled above, and pages before and after.
        GameScreen2.paintFrameEdges(this, scroll + frameHeight - 2 * padY < contentHeight, scroll > 0, hasPreviousPage, hasNextPage);
        LayoutItem left = leftItem != null ? leftItem : confirmItem;
        Object leftLabel = label(left);
        // If there is neither a left nor a confirm item but an item is selected, the left key
        // shows message 12.
        if (left == null && selectedItem != null) {
            leftLabel = GameCanvasBase.messages[12];
        }
        Util.drawText(leftLabel, label(rightItem != null ? rightItem : backItem));
    }

    private static Object label(LayoutItem item) {
        if (item == null) {
            return null;
        }
        if (item.content instanceof Image || item.content instanceof String) {
            return item.content;
        }
        // Any other content is labelled with the text of its first content id.
        return item.contentIds != null ? item.texts[item.contentIds[0]] : null;
    }

    // The number of options of a choice item; 1 for any other item
    private static int options(LayoutItem item) {
        if (item == null || item.type != 0) {
            return 1;
        }
        if (item.content instanceof String[]) {
            return ((String[]) item.content).length;
        }
        return item.content == null && item.contentIds != null ? item.contentIds.length : 1;
    }

    // Up/down select, left/right turn a choice, fire and the left soft key take the selected item
    // (or the confirm/left item), the right soft key takes the right or back item
    public final void handleKey(int key) {
        byte[] keys = GMIDlet.keyCodes;
        // keys[7] or '2' moves up (-1), keys[8] or '8' moves down (+1).
        if (key == keys[7] || key == '2' || key == keys[8] || key == '8') {
            move(key == keys[7] || key == '2' ? -1 : 1);
        } else if (key == keys[9] || key == '4' || key == keys[10] || key == '6') {
            int count = options(selectedItem);
            if (count > 1) {
                // Going left adds count - 1, which avoids a negative remainder: with 3 options and
                // option 0 selected, (0 + 2) % 3 = 2.
                turn(key == keys[9] || key == '4' ? count - 1 : 1);
            }
        } else if (key == keys[3] || key == '5') {
            if (options(selectedItem) > 1) {
                turn(1);
            } else {
                // Fire prefers the confirm item when nothing is selected, while the left soft key
                // below prefers the left item.
                take(selectedItem != null ? selectedItem : confirmItem != null ? confirmItem : leftItem);
            }
        } else if (key == keys[0]) {
            take(selectedItem != null ? selectedItem : leftItem != null ? leftItem : confirmItem);
        } else if (key == keys[1]) {
            take(rightItem != null ? rightItem : backItem);
        }
    }

    private void turn(int step) {
        int count = options(selectedItem);
        // The owner is told after the value changes, and the form is laid out again because the
        // new choice may change sizes.
        selectedItem.setSelected((selectedItem.getSelected() + step) % count);
        take(selectedItem);
        layout();
    }

    private void move(int step) {
        int size = items.size();
        if (selectedIndex < 0) {
            // When nothing can be selected, each press scrolls by one line of font 0.
            scroll += step * FontRenderer.getAdvance(0);
            showSelection();
            return;
        }
        for (int i = 1; i < size; i++) {
            // Adding size * i keeps the index non-negative: index 0, a step of -1 and 4 items give
            // (0 - 1 + 4) % 4 = 3. The loop stops before coming back to the current item, so if no
            // other item is selectable the selection stays.
            int index = (selectedIndex + step * i + size * i) % size;
            if (item(index).isSelectable()) {
                selectedIndex = index;
                selectedItem = item(index);
                break;
            }
        }
        showSelection();
    }

    // Hands the item to the owner; an item of type 3 that holds a menu then opens it
    private void take(LayoutItem item) {
        if (item == null) {
            return;
        }
        GameCanvasBase host = owner != null ? owner : canvas;
        // The owner handles the item before any submenu it holds is opened.
        host.handleMenuAction(item, this);
        if (item.type == 3 && item.content instanceof Container) {
            host.setMenu((Container) item.content);
        }
    }

    // Splits text into lines no wider than width in the font
    public static String[] wrapText(String text, int width, int fontId) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        // Using <= lets the last word, which has no space after it, be taken; start then passes
        // the length and the loop ends. Empty text gives one empty line.
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            // A word is only moved to a new line when the line already has text, so a word wider
            // than the width stands alone on its own line. Two spaces in a row give an empty word
            // and an extra space.
            if (line.length() > 0 && FontRenderer.stringWidth(fontId, joined) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            start = end + 1;
        }
        lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}

/*
 * Draws a scrollable grid of cells and lets the user select cells and enter values with keys or
 * touch, leaving each cell's content to a subclass. The grid is a Vector of ScoreTable blocks
 * whose rows are numbered consecutively across blocks. Drawing, hit tests and cursor moves all ask
 * about a cell by calling resetCellState and then onCellAction, then read the public per-cell
 * fields it fills. layout must run before addRow, since it fixes the fonts, rowHeight and
 * contentWidth that new tables take. paint draws the rows, then an option side bar or bottom strip
 * chosen from the selected cell's type, then the title bar with its drop-down view menu; typed
 * digits and picked options go through setCellValue, whose result codes tell callers whether to
 * move the cursor.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public abstract class ScoreEntryCanvas extends Canvas implements CommandListener {
	/**
	 * Shared application object that supplies the display, the touch and device flags, key
	 * mappings, the font size choice and the commands this canvas dispatches.
	 */
	protected MScoreCard card;
	/**
	 * While true, every pointer press and release, and every key whose code with its sign dropped
	 * lies outside 20 to 22, only shows alert 15 and does nothing else.
	 */
	public boolean alertActive=false;
	/**
	 * When true, moving down past the last row or up past the first wraps the cursor to the next
	 * or previous enabled column.
	 */
	public boolean wrapRows=true;
	/**
	 * When true, the left and right keys store -997 and -998 in the selected cell instead of
	 * moving the cursor.
	 */
	public boolean altActions=false;
	/**
	 * Extra pixels added to each row and to each non-touch menu entry; half of it is added to the
	 * text inset. Static, so it applies to every instance.
	 */
	public static int lineSpacing=0;
	/**
	 * Default vertical text inset; fontBaseline sets it to 0 once any font reports a baseline
	 * below 3.
	 */
	private static int baseOffset=2;
	/**
	 * True while a non-touch user picks from the option strip; arrow keys then move selectedCell
	 * instead of the grid cursor.
	 */
	boolean inEditMode=false;
    /**
     * Loaded once for all instances on the first drawTopBar. Its upper strip of topBarHeight
     * pixels gives the normal bar and the strip below it the pressed or menu-open bar; the end
     * caps are barInset wide.
     */
    private static Image barImage=null;
	/**
	 * Menu entries in display order. The entry equal to the title is skipped, and activateMenu
	 * renames the last one between "Full Screen" and "Normal Screen"; being static, the rename
	 * shows in every instance.
	 */
	private static String menuItems[]={"Hole View","GPS View","Statistics","Scorecard","Sidegames","Full Screen"};
    /**
     * Height given to every row added by addRow; recomputed by layout from the base font.
     */
    static int rowHeight;
	private int menuItemHeight;
	private int menuWidth;
	int topBarHeight;
	/**
	 * Set when a press starts in the option area, so that pointerDragged tracks the option under
	 * the finger until release.
	 */
	private boolean draggingOptions=false;
	/**
	 * True while the second page of an option list that needed a ".." cell is shown.
	 */
	private boolean pageToggled=false;
	private String commandTitle="";
	/**
	 * Option value to preselect when edit mode opens; -1 means none.
	 */
	private int pendingValue=-1;
	/**
	 * Width of the touch side bar and also the height reserved for the bottom option strip and its
	 * touch hit area; 0 turns the option area off. layout switches it between 88 and 100.
	 */
	int sideBarWidth=88;
	private int sideCellHeight;
	private int sideCellWidth;
	/**
	 * Index of the highlighted option cell in display order, or -1 for none.
	 */
	private int selectedCell=-1;
	/**
	 * Display index of the ".." cell that switches option pages, or -1 when all options fit.
	 */
	private int overflowIndex=-1;
	/**
	 * Number of rows in the side bar, or of columns per row in the two-row bottom strip.
	 */
	private int pageCount=1;
	/**
	 * Index into the option tables for the selected cell, or -1 when no options are offered.
	 */
	private int currentGroup=0;
	boolean showTopBar=true;
    /**
     * Width of each end cap of the bar image; set to 61 or 23 when the image loads.
     */
    private static int barInset=44;
    /**
     * Count of digits typed so far into the selected cell; set back to 0 by each tap that lands on
     * a row and by each grid move.
     */
    private byte shotDigits=0;
    /**
     * Value assembled from typed digits, or stored as given when setCellValue skips digit parsing.
     */
    int pendingShot=0;
    /**
     * Typed digits as shown in the cell, padded with underscores for digits still expected.
     */
    private StringBuffer shotText=new StringBuffer(4);
    /**
     * The typed digits in order; setCellValue asks for at most three.
     */
    private int[] shotDigitBuf={-1,-1,-1};
    public TextBox inputBox=null;
    private boolean inputPending=false;
    String title="";
    boolean menuOpen=false;
    /**
     * Title bar part being pressed: 1 the middle, 2 the left cap, 3 the right cap, 0 none.
     * pointerDragged negates it while the finger is below the bar so that release triggers
     * nothing.
     */
    int touchZone=0;
    boolean showTitleBar=true;
    boolean tapPending=false;
    /**
     * -1 when the drop-down menu is closed, 0 when it is open with nothing highlighted, otherwise
     * the 1-based position of the highlighted entry counting only the entries that are drawn.
     */
    int menuSelection=-1;
    /**
     * These fields through cornerRadius, with cellType, describe one cell: resetCellState sets
     * defaults and onCellAction overwrites them before each draw, hit test or value check.
     */
    public int textInset;
    public boolean drawBorder;
    public int borderColor;
    public int fillColor;
    public String cellText;
    public String badgeText;
    public int textColor;
    public Font cellFont;
    public int textAlign;
    public int prevCell;
    public int nextCell;
    public boolean cellEnabled;
    public boolean drawLeftLine;
    public int cornerRadius;
    /**
     * When 1, the next '*' key stores -999 in the selected cell; keyPressed sets it back to 0
     * after every key.
     */
    public byte longPressFlag=0;
    private int pressX=-1;
    private int pressY=-1;
    boolean dragged=false;
    boolean tapSelected=false;
    /**
     * Chooses the option group offered by paint and how setCellValue checks and assembles typed
     * digits; type 0 rejects every typed value.
     */
    public byte cellType;
    public static int colorDefault=0;
    public static int colorWhite=16777215;
    public static int colorGrayDark=10526880;
    public static int colorGrayLight=14737632;
    /**
     * Fill color of the selected cell and of highlighted option and menu entries.
     */
    public static int colorHighlight=160;
    public static int COLOR_BORDER=0;
    /**
     * Set to colorWhite by layout when the display reports fewer than 10 colors.
     */
    public static int colorBackground=15784076;
    public static int colorFallback=COLOR_BORDER;
    public Font baseFont;
    /**
     * ScoreTable blocks in display order; a global row index counts rows across them starting from
     * the first block.
     */
    protected Vector rows;
    /**
     * Width left for the grid after any side bar and both margins, set by layout.
     */
    protected int contentWidth;
    /**
     * Height available for rows; on touch screens without a side bar the bottom strip area is
     * taken off it.
     */
    protected int contentHeight;
    private int initialWidth;
    private int initialHeight;
    protected int leftMargin;
    /**
     * Top of the first row: 0 with no title, else the bar height plus 2.
     */
    private int topOffset;
    /**
     * Extra top spacing of 0 to 2 pixels, set by updateColumnWidths from the height left under the
     * rows.
     */
    private int topPad;
    protected int marginPad;
    protected boolean sideBarVisible;
    /**
     * When true, paint calls paintExtras before drawing the rows.
     */
    protected boolean fullRedraw=false;
    /**
     * Selected grid cell; showNotify sets both to -1 when no enabled cell is found.
     */
    protected int selectedCol;
    protected int selectedRow;
    /**
     * Cell selected before the last move, put back when a move finds no enabled cell.
     */
    private int prevCol;
    private int prevRow;
    /**
     * Last row drawn by the latest drawRows pass, -1 while a pass runs; scrolling and moves
     * compare the selection against it.
     */
    private int lastVisibleRow;
    /**
     * First scrollable row currently drawn; rows from minRow up to it are skipped.
     */
    public int scrollRow;
    /**
     * Rows before minRow are always drawn as a fixed header; only rows from minRow on scroll.
     */
    private int minRow;
    /**
     * First row pinned under the scrolled rows; 0 means no pinned rows.
     */
    private int maxRowOffset;


	
	/**
	 * Subclasses fill the per-cell fields for the cell at column and global row. Action 0 is used
	 * for drawing, hit tests, moves and value checks; action 1 is used when paint or openInput
	 * need the selected cell's type to choose its options.
	 */
	protected abstract void onCellAction(int column,int row,int action);


	/**
	 * Hook called before the rows are drawn, only while fullRedraw is set.
	 */
	protected void paintExtras(Graphics g) { }
	/**
	 * Starts at fonts[3], or at fonts[5] when tall is set or a touch screen fits over 12 large
	 * rows with a large baseline under 25, and steps down to the first font whose baseline is
	 * under maxHeight and text narrower than maxWidth, else fonts[0]. Example: contentHeight 600
	 * and a large baseline of 20 give 600/28 = 21 rows, so the search starts at fonts[5].
	 */
	private Font fitFont(String text, int maxWidth, int maxHeight, boolean tall) {
        int idx=3;
        if (tall || card.isTouchDevice && (contentHeight/(fontBaseline(fonts[5])+8))>12 && fontBaseline(fonts[5])<25)
            idx=5;
        for (int i=idx; i>=0; i--) {
            Font f=fonts[i];
            if (fontBaseline(f)>=maxHeight) continue;
            if (f.stringWidth(text)<maxWidth) return f;
        }
        return fonts[0];
    }
    /**
     * Builds the title bar from slices of barImage: a middle slice, plus left and right caps when
     * showTitleBar is set, then the title and, while menuSelection is 0 or more, the drop-down
     * menu under the bar.
     */
    private void drawTopBar(Graphics g1) {
        // The image and the cap width are chosen on first use by device type and then kept.
        if (barImage==null) {
            if (card.isTouchDevice) {
                barImage=card.loadImage("topbar1.png", false);
                barInset=61;
            } else {
                barImage=card.loadImage("topbar2.png", false);
                barInset=23;
            }
        }
        // Middle slice width is the screen less both caps when caps are drawn, less the side bar
        // too. Example: a 240 pixel wide non-touch screen with 23 pixel caps gives 194.
        int width=(showTitleBar?(getWidth()-barInset*2):getWidth());
        if (sideBarVisible && card.isTouchDevice)
            width-=sideBarWidth;
        // Keeps the slice inside the image, since Image.createImage throws for a region that
        // passes its edge.
        if (width>=barImage.getWidth()-barInset)
            width=barImage.getWidth()-barInset-1;
        // The lower strip of the image is used while the menu is open or the middle is pressed.
        Image barImg=(menuOpen||touchZone==1?Image.createImage(barImage,barInset,topBarHeight,width,topBarHeight,0):
        	Image.createImage(barImage, barInset, 0, width, topBarHeight, 0));
        Image leftImg;
        Image rightImg;
        // A pressed cap is cut from the lower strip; zone 2 presses the left cap, zone 3 the
        // right.
        if (touchZone==2) {
            leftImg=Image.createImage(barImage, 0, topBarHeight,barInset,topBarHeight, 0);
            rightImg=Image.createImage(barImage,barImage.getWidth()-barInset,0,barInset,topBarHeight,0);
        } else if (touchZone==3) {
            leftImg=Image.createImage(barImage,0,0,barInset,topBarHeight,0);
            rightImg=Image.createImage(barImage,barImage.getWidth()-barInset,topBarHeight,barInset,topBarHeight,0);
        } else if (showTopBar) {
            leftImg=Image.createImage(barImage,0,0,barInset,topBarHeight,0);
            rightImg=Image.createImage(barImage,barImage.getWidth()-barInset,0,barInset,topBarHeight,0);
        } else {
            // With showTopBar off, both caps are cut from the inner part of the upper strip
            // instead of its ends.
            leftImg=Image.createImage(barImage,barImage.getWidth()-(barInset<<1)+1,0,barInset,topBarHeight, 0);
            rightImg=Image.createImage(barImage,barInset-1,0,barInset,topBarHeight, 0);
        }
        // The right cap ends at the left edge of the side bar when it is shown.
        int x2=getWidth();
        if (sideBarVisible && card.isTouchDevice) x2-=sideBarWidth;
        if (showTitleBar) {
            g1.drawImage(barImg,barInset,0,Graphics.LEFT|Graphics.TOP);
            g1.drawImage(leftImg,0,0,Graphics.LEFT|Graphics.TOP);
            g1.drawImage(rightImg,x2,0,Graphics.RIGHT|Graphics.TOP);
        } else {
            g1.drawImage(barImg,0,0,Graphics.LEFT|Graphics.TOP);
        }
        g1.setColor(255,255,255);
        // Sizing the font against a fixed word keeps the title font the same whatever the title
        // is.
        String measure="STATISTICS";
        Font barFont=fitFont(measure,getWidth()-barInset*2-4,topBarHeight-4,true);
        g1.setFont(barFont);
        int ty=(topBarHeight-fontBaseline(barFont))/2-2;
        if (showTitleBar) {
            g1.drawString(title,barInset+4,ty,Graphics.LEFT | Graphics.TOP);
        } else {
            g1.drawString(title,contentWidth/2,ty,Graphics.HCENTER | Graphics.TOP);
        }
        // Entries are stacked under the bar, each menuItemHeight high; the background covers one
        // entry fewer than menuItems because the current view is left out.
        if (menuSelection>=0) {
            Font menuFont=fitFont("Statistics",menuWidth-6,menuItemHeight-6,false);
            g1.setFont(menuFont);
            ty=(menuItemHeight-fontBaseline(menuFont))/2-1;
            g1.setColor(220,220,255);
            g1.fillRect(barInset,topBarHeight,menuWidth,menuItemHeight*(menuItems.length-1));
            int curY=topBarHeight;
            g1.setColor(0,0,0);
            // menu entries are numbered from 1, skipping the current view
            int stripeIdx=1;
            for (int s=0; s<menuItems.length; s++) {
                // Same skip and numbering as activateMenu and the hit tests, so the highlighted
                // entry is the one that runs.
                if (menuItems[s].equalsIgnoreCase(title)) continue;
                if (stripeIdx==menuSelection) {
                	g1.setColor(colorHighlight);
                    g1.fillRect(barInset+1,curY+1,menuWidth-1,menuItemHeight-1);
                    g1.setColor(255,255,255);
                }
                g1.drawString(menuItems[s],barInset+4,curY+ty,Graphics.LEFT | Graphics.TOP);
                g1.setColor(0,0,0);
                g1.drawRect(barInset,curY,menuWidth,menuItemHeight);
                curY+=menuItemHeight;
                stripeIdx++;
            }
        }
    }
    /**
     * Sets the bar height by device type; layout must still be called before rows are added, since
     * rowHeight and contentWidth come from it.
     */
    public ScoreEntryCanvas(MScoreCard card) {
        topBarHeight=(card.isTouchDevice?44:24);
        // The returned instance is not kept.
        ClubRepository.getInstance();

        this.card=card;
        // Puts the per-cell fields in their default state before any subclass call.
        resetCellState();
        rows=new Vector(1,1);
    }
    
    /**
     * Resets cursor and scrolling, chooses between a side bar and a bottom option strip, and picks
     * baseFont so that the sample s plus hcol pixels fits the width and at least 10 rows fit the
     * height; rowHeight, menuWidth and menuItemHeight follow from that font.
     */
    protected final void layout(String s, int hcol) {
        maxRowOffset=0;
        minRow=0;
        selectedCol=0;
        selectedRow=0;
        scrollRow=0;
        lastVisibleRow=0;
        prevRow=0;
        prevCol=0;
        leftMargin=0;
        // Space for the title bar is reserved only when there is a title.
        if (title.length()==0) {
            topOffset=0;
        } else {
            topOffset=topBarHeight+2;
        }
        marginPad=2;
        sideBarVisible=false;
        if (card.display.numColors()<10)
            colorBackground=colorWhite;
        // initialWidth and initialHeight let sizeChanged tell a real size change from a repeated
        // call.
        initialWidth=contentWidth=getWidth();
        initialHeight=getHeight();
        // A side bar for options is used only on wide, landscape touch screens; otherwise options
        // sit in a bottom strip whose height is reserved from contentHeight. A screen without
        // options (sideBarWidth 0) keeps neither, and no option group.
        if (sideBarWidth==0) {
            currentGroup=-1;
        } else if (contentWidth<250 || getWidth()<=getHeight() || !card.isTouchDevice) {
            // On touch screens 88 also serves as the bottom strip height, two rows of 44 pixels.
            sideBarWidth=88;
        } else {
            // The side bar is 100 pixels wide and the grid narrows by that much.
            sideBarWidth=100;
            sideBarVisible=true;
            contentWidth-=sideBarWidth;
        }
        // The strip area and 2 more pixels come off the grid height. Example: a 320 pixel high
        // screen gives contentHeight 230.
        if (card.isTouchDevice && !sideBarVisible) {
            contentHeight=getHeight()-sideBarWidth-2;
        } else {
            contentHeight=getHeight();
        }
        // fontSize 0 means automatic; any other value is a 1-based index into fonts.
        if (card.fontSize==0) {
            int fontIdx=3;
            if (card.isTouchDevice && (contentHeight/(fontBaseline(fonts[5])+8))>12 && fontBaseline(fonts[5])<25)
                fontIdx=5;
            // Steps down one font while the sample is too wide or fewer than 10 rows of baseline
            // plus 4 fit; it stops at index 0, or keeps the previous font once a baseline drops
            // under 8. Example: contentHeight 300 and a baseline of 14 fit 300/18 = 16 rows, so
            // height alone forces no smaller font.
            while (fonts[fontIdx].stringWidth(s)+hcol>contentWidth || (contentHeight/(fontBaseline(fonts[fontIdx])+4))<10) {
                fontIdx--;
                if ((fontBaseline(fonts[fontIdx]))<8) {
                    fontIdx++;
                    break;
                }
                if (fontIdx==0) break;
            }
            baseFont = fonts[fontIdx];
        } else {
            baseFont=fonts[card.fontSize-1];
        }
        // Margins are used only on grids wider than 130 pixels.
        if (contentWidth>130) leftMargin=marginPad;

        // Example: a baseline of 14 with lineSpacing 0 gives rows 18 pixels high.
        rowHeight = fontBaseline(baseFont) + 4 + lineSpacing;
        // menuWidth uses contentWidth before the margins are taken off.
        menuWidth=contentWidth-barInset*2;
        // The margin comes off both sides.
        contentWidth-=leftMargin<<1;
        // Touch menu entries are a fixed 44 pixels high.
        if (card.isTouchDevice) menuItemHeight=44; else menuItemHeight=fontBaseline(baseFont)+8+lineSpacing;
        setScroll(0,0);
    }

    /**
     * Clears the screen, draws the rows, then the option area, and the title bar last so that it
     * lies over the rows.
     */
    protected void paint(Graphics g) {
        if (g!=null) {
            g.setColor(colorWhite);
            g.fillRect(0,0,getWidth(),getHeight());
            g.setFont(baseFont);
        }
        if (fullRedraw) paintExtras(g);
        drawRows(g);
        // Options are drawn on touch screens at all times and on others only in edit mode;
        // sideBarWidth 0 disables them.
        if (inEditMode || card.isTouchDevice) {
            if (this.sideBarWidth!=0) {
            if (selectedCol>=0 && selectedRow>=0 && !menuOpen) {
                // The selected cell is queried with action 1 so its cellType picks the option
                // group; with the menu open or no selection, no group is offered.
                resetCellState();
                onCellAction(selectedCol,selectedRow,1);
                // pick the option group offered for the selected cell's type
                switch (cellType) {
                    // Example: cellType 9 offers group 2 (Fairway, Long, Left, Right, Short);
                    // types 4 to 6 and 10 to 14 share the digit group 1.
                    case 1  :
                    case 2  : currentGroup=7; break;
                    case 3  : currentGroup=0; break;
                    case 4  :
                    case 5  :
                    case 6  : currentGroup=1; break;
                    case 7  : currentGroup=4; break;
                    case 8  : currentGroup=3; break;
                    case 9  : currentGroup=2; break;
                    case 10 :
                    case 11 :
                    case 12 :
                    case 13 :
                    case 14 : currentGroup=1; break;
                    case 17 : currentGroup=5; break;
                    case 20 : currentGroup=6; break;
                    case 21 : currentGroup=8; break;
                    case 22 : currentGroup=9; break;
                    case 23 : currentGroup=10; break;
                    case 24 : currentGroup=11; break;
                    case 25 : currentGroup=12; break;
                    case 26 : currentGroup=13; break;
                    case 27 : currentGroup=14; break;
                    case 28 : currentGroup=15; break;
                    case 29 : currentGroup=16; break;
                    case 30 : currentGroup=17; break;
                    case 31 : currentGroup=18; break;
                    default : currentGroup=-1; break;
                }
            } else {
                currentGroup=-1;
            }
            // Side bar: options stacked in pageCount rows of one or two columns down the right
            // edge.
            if (sideBarVisible) {
                String[] opts=null;
                int cols=1;
                int filled=0;
                int barHeight;
                int barWidth;
                int widest;
                if (currentGroup>=0) {
                    opts=touchOptionLabels[currentGroup];
                    // A second column is used when one column of 35 pixel cells would not fit the
                    // height.
                    if (opts.length*35>getHeight()) {
                        cols = 2;
                    }
                    pageCount =(int) Math.ceil(1.0 * opts.length / cols);
                    // When rows would still be under 35 pixels, one cell becomes ".." and the list
                    // splits over two pages. Example: 12 options in two columns on a 200 pixel bar
                    // give 6 rows of 33 pixels, so pageCount becomes ceil(13/3) = 5 and ".." sits
                    // at cell 9, or at cell 0 on the second page.
                    if (getHeight()/pageCount<35) {
                        filled = 1;
                        pageCount =(int) Math.ceil((1.0 * opts.length + 1.0) / (cols + 1));
                        if (pageToggled) {
                            overflowIndex=0;
                        } else {
                            overflowIndex=2*pageCount-1;
                        }
                    } else {
                        overflowIndex=-1;
                        pageToggled=false;
                    }
                } else {
                    pageCount=1;
                    pageToggled=false;
                }
                barHeight=getHeight();
                barWidth=sideBarWidth;
                int barX=getWidth()-barWidth;
                // Cells share the bar evenly; with no group there is one cell of full height.
                sideCellWidth=sideBarWidth/cols;
                sideCellHeight=barHeight/pageCount;
                // Sized for a two-character label first.
                Font optionFont=fitFont("18",sideCellWidth-8,sideCellHeight-8,false);
                widest=0;
                if (currentGroup>=0) {
                    for (int k=0; k<opts.length; k++) {
                        if (optionFont.stringWidth(opts[k])>widest) widest=optionFont.stringWidth(opts[k]);
                    }
                    // When a label is wider than its cell, the font is refitted to the longest
                    // single word at half the cell height, since wide labels are drawn split at
                    // their first space over two lines.
                    if (widest>sideCellWidth-8) {
                        int m;
                        int w=0;
                        String longest=new String();
                        for (int k=0; k<opts.length; k++) {
                            if ((m=opts[k].indexOf(' '))>0) {
                                if (optionFont.stringWidth(opts[k].substring(0, m))>w) {
                                    w = optionFont.stringWidth(opts[k].substring(0, m));
                                    longest=opts[k].substring(0, m);
                                }
                                if (optionFont.stringWidth(opts[k].substring(m))>w) {
                                    w = optionFont.stringWidth(opts[k].substring(m));
                                    longest=opts[k].substring(0, m);
                                }
                            } else if (optionFont.stringWidth(opts[k])>w) {
                                w = optionFont.stringWidth(opts[k]);
                                longest=opts[k];
                            }
                        }
                        optionFont = fitFont(longest, sideCellWidth - 8, sideCellHeight / 2 - 8, false);
                    }
                }
                g.setFont(optionFont);
                // Offset that centers one line of text in a cell.
                int textY=(sideCellHeight - fontBaseline(optionFont))/2-1;
                int innerX=sideCellWidth/2;
                g.setColor(0,0,0);
                g.fillRect(barX,0,barWidth,barHeight);
                g.setColor(50,50,50);
                if (currentGroup>=0)
                    g.drawLine(barX+sideCellWidth,2,barX+sideCellWidth,barHeight+0-2);
                for (int k=1; k<pageCount; k++) {
                    g.drawLine(barX+2,0+k*sideCellHeight,barX+sideCellWidth*cols-2,0+k*sideCellHeight);
                }
                g.setColor(255,255,255);
                String val;
                int next=0;
                // On the second page labels start later so the page ends with the last option.
                // Example: 12 options in 5 rows of 2 start at 12 - 10 + 1 = 3, so cells 1 to 9
                // show options 3 to 11 after ".." in cell 0.
                if (pageToggled) {
                    next=opts.length-pageCount*cols+1;
                }
                // Labels fill row by row, left to right; next advances only for real labels, and
                // cells past the end stay blank.
                for (int p=0; p<pageCount; p++) {
                    for (int q=0; q<cols; q++) {
                        int idx=p*cols+q;
                        if (opts==null) {
                            val="";
                        } else if (filled != 0 && idx ==overflowIndex) {
                            val="..";
                        } else if (next>opts.length-1) {
                            val="";
                        } else {
                            val=opts[next++];
                        }
                        if (selectedCell==idx) {
                            g.setColor(colorHighlight);
                            g.fillRect(barX+q*sideCellWidth,0+p*sideCellHeight,sideCellWidth,sideCellHeight);
                            g.setColor(255,255,255);
                        }
                        if (currentGroup>=0) {
                            // Too-wide labels with a space are drawn as two centered lines, the
                            // second starting at the space.
                            if (optionFont.stringWidth(val)>sideCellWidth-8) {
                                int space;
                                if ((space=val.indexOf(' '))>0) {
                                    int sepY=(sideCellHeight-2*fontBaseline(optionFont))/2-1;
                                    g.drawString(val.substring(0,space),barX+innerX+q*sideCellWidth,sepY+0+p*sideCellHeight,Graphics.HCENTER| Graphics.TOP);
                                    g.drawString(val.substring(space),barX+innerX+q*sideCellWidth,sepY+0+fontBaseline(optionFont)+1+p*sideCellHeight,Graphics.HCENTER| Graphics.TOP);
                                } else {
                                    g.drawString(val,barX+innerX+q*sideCellWidth,textY+0+p*sideCellHeight,Graphics.HCENTER| Graphics.TOP);
                                }
                            } else {
                                g.drawString(val,barX+innerX+q*sideCellWidth,textY+0+p*sideCellHeight,Graphics.HCENTER| Graphics.TOP);
                            }
                        }
                    }
                }
            } else {
                // Bottom strip: two rows of pageCount cells across the full width at the foot of
                // the screen.
                String[] opts=null;
                boolean filled=false;
                if (currentGroup>=0) {
                    opts=optionLabels[currentGroup];
                    // Two rows of options, so half as many columns as options, rounded up.
                    pageCount=(int) Math.ceil(1.0* opts.length/2);
                    // Columns under 40 pixels on touch, or too narrow for "PW" otherwise, turn one
                    // cell into ".". Example: 12 options on a 200 pixel touch screen give 6
                    // columns of 33 pixels, so pageCount becomes ceil(13/3) = 5 with ".." at cell
                    // 9 on the first page and cell 0 on the second.
                    if ((card.isTouchDevice && getWidth()/pageCount<40) || (!card.isTouchDevice && fonts[0].stringWidth("PW")>getWidth()/pageCount-4)) {
                        filled=true;
                        pageCount=(int) Math.ceil((1.0*opts.length+1.0)/3.0);
                        if (pageToggled) {
                            overflowIndex=0;
                        } else {
                            overflowIndex=2*pageCount-1;
                        }
                    } else {
                        overflowIndex=-1;
                        pageToggled=false;
                    }
                    // On entering edit mode, the option whose label equals the cell text is
                    // highlighted; if it lies past the first page, the second page is shown and
                    // the index shifted to its cell there. Example: with pageCount 5, option 10
                    // becomes cell 10 - 5 + 1 = 6.
                    if (inEditMode && selectedCell<0 && cellText.length()>0) {
                        for (int i=0; i<opts.length; i++) {
                            if (opts[i].equals(cellText)) {
                                selectedCell=i;
                                if (filled&& !pageToggled && selectedCell>=overflowIndex) {
                                    pageToggled=true;
                                    overflowIndex=0;
                                    selectedCell=selectedCell-pageCount+1;
                                }
                                break;
                            }
                        }
                    }
                    // Failing that, the option whose value equals pendingValue is highlighted,
                    // with the same page shift.
                    if (inEditMode && selectedCell<0 && pendingValue>=0) {
                        for (int i=0; i<optionValues[currentGroup].length; i++) {
                            if (optionValues[currentGroup][i]==pendingValue) {
                                selectedCell=i;
                                if (filled && !pageToggled && selectedCell>=overflowIndex) {
                                    pageToggled=true;
                                    overflowIndex=0;
                                    selectedCell=selectedCell-pageCount+1;
                                }
                                break;
                            }
                        }
                    }
                    // With no match, the first cell is highlighted.
                    if (inEditMode && selectedCell<0) selectedCell=0;
                } else {
                    pageCount=1;
                }
                // Non-touch cells hold two lines of the font currently set on g, plus 4 pixels.
                if (card.isTouchDevice) {
                    sideCellHeight=44;
                } else {
                    sideCellHeight=2*fontBaseline(g.getFont())+4;
                }
                // The strip is two cells high and sits at the bottom of the screen.
                int stripHeight=sideCellHeight<<1;
                int stripWidth=getWidth();
                int optY=getHeight()-stripHeight;
                sideCellWidth=stripWidth/pageCount;
                Font optionFont = fitFont("18", sideCellWidth - 8, sideCellHeight - 8, false);
                // On non-touch screens option text is never larger than the grid font.
                if (!card.isTouchDevice && baseFont.getHeight()<optionFont.getHeight()) optionFont=baseFont;
                int widest=0;
                String val;
                if (currentGroup>=0) {
                    for (int k=0; k<opts.length; k++) {
                        if (optionFont.stringWidth(opts[k])>widest) widest=optionFont.stringWidth(opts[k]);
                    }
                    if (widest>sideCellWidth-8) {
                        int m;
                        int w=0;
                        String longest=new String();
                        for (int k=0; k<opts.length; k++) {
                            if ((m=opts[k].indexOf(' '))>0) {
                                if (optionFont.stringWidth(opts[k].substring(0, m))>w) {
                                    w = optionFont.stringWidth(opts[k].substring(0, m));
                                    longest=opts[k].substring(0, m);
                                }
                                if (optionFont.stringWidth(opts[k].substring(m))>w) {
                                    w = optionFont.stringWidth(opts[k].substring(m));
                                    longest=opts[k].substring(0, m);
                                }
                            } else if (optionFont.stringWidth(opts[k])>w) {
                                w = optionFont.stringWidth(opts[k]);
                                longest=opts[k];
                            }
                        }
                        optionFont = fitFont(longest, sideCellWidth - 8, sideCellHeight / 2 - 8, false);
                    }
                }
                g.setFont(optionFont);
                int textY=(sideCellHeight - fontBaseline(optionFont))/2-1;
                int innerX=sideCellWidth/2;
                g.setColor(0,0,0);
                g.fillRect(0,optY,stripWidth,stripHeight);
                // Non-touch screens get a band above the strip showing commandTitle and the digits
                // typed so far.
                int h1=optionFont.getHeight()+4;
                if (!card.isTouchDevice) {
                    g.setColor(0,60,0);
                    g.fillRect(0,optY-h1,stripWidth,h1);
                    g.setColor(0,0,0);
                    g.drawRect(0,optY-h1,stripWidth,h1);
                    g.setColor(colorWhite);
                    g.drawString(commandTitle+" "+shotText,stripWidth/2,optY-h1+2,Graphics.HCENTER| Graphics.TOP);
                    g.setColor(50,50,50);

                    g.drawLine(2,optY,0+stripWidth-2,optY);
                }
                g.setColor(50,50,50);
                if (currentGroup>=0)
                    g.drawLine(2,optY+sideCellHeight,0+stripWidth-2,optY+sideCellHeight);
                for (int k=1; k<pageCount; k++) {
                    g.drawLine(0+k*sideCellWidth,optY+2,0+k*sideCellWidth,optY+(sideCellHeight<<1)-2);
                }
                g.setColor(255,255,255);
                int labelIdx;
                // Display cell row*pageCount+col maps to an option directly on the first page,
                // with ".." at overflowIndex; after ".." on the second page it shifts by pageCount
                // - 1, as confirmEdit does. Example: pageCount 5, cell 6 on the second page shows
                // option 10.
                for (int row=0; row<2; row++) {
                    for (int col=0; col<pageCount; col++) {
                        if (opts==null) {
                            val="";
                        } else if (filled && row*pageCount+col == overflowIndex) {
                            val="..";
                        } else if (filled && row*pageCount+col> overflowIndex) {
                            if ((labelIdx=(row+1)*pageCount+col-1)>opts.length-1) {
                                val="";
                            } else {
                                val=opts[labelIdx];
                            }
                        } else if (pageToggled) {
                            if ((labelIdx=(row+1)*pageCount+col)>opts.length-1) {
                                val="";
                            } else {
                                val=opts[labelIdx];
                            }
                        } else {
                            if ((labelIdx=row*pageCount+col)>opts.length-1) {
                                val="";
                            } else {
                                val=opts[labelIdx];
                            }
                        }
                        if (selectedCell==row*pageCount+col) {
                            g.setColor(colorHighlight);
                            g.fillRect(0+col*sideCellWidth,optY+row*sideCellHeight, sideCellWidth, sideCellHeight);
                            g.setColor(255,255,255);
                        }
                        if (currentGroup>=0) {
                            if (optionFont.stringWidth(val)>sideCellWidth-8) {
                                int space;
                                if ((space=val.indexOf(' '))>0) {
                                    int sep=(sideCellHeight-2*fontBaseline(optionFont))/2-1;
                                    g.drawString(val.substring(0,space),innerX+0+col*sideCellWidth,optY+sep+row*sideCellHeight,Graphics.HCENTER| Graphics.TOP);
                                    g.drawString(val.substring(space),innerX+0+col*sideCellWidth,optY+sep+fontBaseline(optionFont)+1+row*sideCellHeight,Graphics.HCENTER| Graphics.TOP);
                                } else {
                                    g.drawString(val,innerX+0+col*sideCellWidth,optY+textY+row*sideCellHeight,Graphics.HCENTER| Graphics.TOP);
                                }
                            } else {
                                g.drawString(val,innerX+0+col*sideCellWidth,optY+textY+row*sideCellHeight,Graphics.HCENTER| Graphics.TOP);
                            }
                        }
                    }
                }
            }
            }
        }
        // Drawn last so the bar and its menu cover any rows beneath.
        if (title.length()>0) drawTopBar(g);
	}
	/**
	 * Handles a moving finger in priority order: the open menu, a pressed title bar, an option
	 * drag, then vertical drags on the grid.
	 */
	protected void pointerDragged(int i, int j) {
        super.pointerDragged(i,j);
        if (menuSelection>=0) {
            // Entry under the finger is the offset below the bar divided by the entry height, plus
            // 1. Example: with a 44 pixel bar and entries, a finger at y 100 gives 56/44 + 1 =
            // entry 2.
            if (i>barInset && i< barInset +menuWidth && j>= topBarHeight && j<= topBarHeight +menuItemHeight*(menuItems.length-1)) {
                menuSelection=(j- topBarHeight)/menuItemHeight+1;
                repaint();
            }
            return;
        }
        if (touchZone!=0) {
            // Negating the zone records that the finger has left the bar, so release runs no bar
            // action; moving back restores it.
            if ((touchZone>0 && j> topBarHeight) || (touchZone<0 && j<= topBarHeight)) {
                touchZone=-touchZone;
                repaint();
            }
            return;
        }
        if (draggingOptions) {
            if (sideBarVisible && card.isTouchDevice) {
                if (i>=getWidth()-sideBarWidth) {
                    // Row of the side bar under the finger; with two columns the index doubles and
                    // the right column adds 1. Example: 64 pixel cells, y 150 and the right half
                    // give cell 5.
                    int cell=j/sideCellHeight;
                    if (sideCellWidth<sideBarWidth) {
                        cell=cell*2;
                        if (i>getWidth()-sideBarWidth+sideCellWidth)
                            cell++;
                    }
                    if (cell!=selectedCell) {
                        selectedCell=cell;
                        repaint();
                    }
                } else {
                    if (selectedCell>=0) {
                        selectedCell=-1;
                        repaint();
                    }
                }
            } else {
                // Above the strip nothing is highlighted, so releasing there picks no option.
                if (j<getHeight()-sideBarWidth) {
                    if (selectedCell>=0) {
                        selectedCell=-1;
                        repaint();
                    }
                } else {
                    // Column under the finger, plus pageCount in the lower row.
                    int cell=i/sideCellWidth;
                    if (j>getHeight()-sideBarWidth+sideCellHeight)
                        cell+=pageCount;
                    if (cell!=selectedCell) {
                        selectedCell=cell;
                        repaint();
                    }
                }
            }
        } else {
            // Every 20 pixels of vertical drag moves the cursor one row and shifts the reference
            // point, so a long drag moves several rows; dragged then keeps release from acting as
            // a tap.
            if (j-pressY>20) {
                dragged=true;
                pressY+=20;
                moveCursor(0,1);
            } else if (j-pressY<-20) {
                dragged=true;
                pressY-=20;
                moveCursor(0,-1);
            }
        }
    }
	/**
	 * Records the press and reacts at once: highlights a menu entry, marks a title bar zone,
	 * starts an option drag, or selects the enabled grid cell under the finger.
	 */
	protected void pointerPressed(int i,int j) {
		// y walks down from the top of the first row, matching where drawRows puts each row.
		int y=this.topOffset;
		int rowOffset=0;
		int width=getWidth();
		if (sideBarVisible && card.isTouchDevice)
			width=width-sideBarWidth;
		tapSelected=false;
		if (alertActive) {
			card.showAlert(15,null);
			return;
		}
		super.pointerPressed(i,j);
		dragged=false;
		pressX=i;
		pressY=j;
		if (menuSelection>=0) {
            if (i>barInset && i< barInset +menuWidth && j>= topBarHeight && j<= topBarHeight +menuItemHeight*(menuItems.length-1)) {
                menuSelection=(j- topBarHeight)/menuItemHeight+1;
                repaint();
                return;
            }
        } else if (title.length()>0 && j<= topBarHeight && showTitleBar && i<width) {
            // The left cap plus 2 pixels is zone 2, the right cap plus 20 pixels is zone 3 and the
            // rest zone 1; without showTopBar the whole bar is zone 1.
            if (showTopBar && i<=barInset+2)
                touchZone=2;
            else if (showTopBar && i>=width-barInset-20)
                touchZone=3;
            else
                touchZone=1;
            repaint();
            return;
        } else if (i>getWidth()-sideBarWidth && sideBarVisible && card.isTouchDevice) {
			// A press in the option area is handled as the start of a drag so the option under the
			// finger is highlighted at once.
			if (currentGroup>=0) {
				draggingOptions=true;
				pointerDragged(i,j);
				return;
			}
	    } else if (j>getHeight()-sideBarWidth && !sideBarVisible) {
			if (currentGroup>=0) {
				draggingOptions=true;
				pointerDragged(i,j);
				return;
			}
		} else {
			Enumeration rowEnum = rows.elements();
			while (rowEnum.hasMoreElements()) {
				ScoreTable screenTable=(ScoreTable)rowEnum.nextElement();
				for (int rowIdx=0; rowIdx<screenTable.rowCount; rowIdx++) {
					// Scrolled-out rows take no space, as in drawRows, so they are counted but y
					// does not move.
					if (rowOffset>=minRow && rowOffset<scrollRow) {
						rowOffset++;
						continue;
					}
					// flags holds row heights; rows above or below the press only advance y.
					if (j<y||j>=y+screenTable.flags[rowIdx]) {
				    	rowOffset++;
				        y+=screenTable.flags[rowIdx];
				        continue;
					}
					// A tap on a row discards a partly typed value.
					shotDigits=0;
					int x=leftMargin;
	    			for (int colOffset=0; colOffset<screenTable.columnCount; colOffset++) {
	    				if (i>=x && i<x+screenTable.widths[colOffset]) {
	    					resetCellState();
	    					onCellAction(colOffset, rowOffset, 0);
	    					if (cellEnabled) {
	    						menuOpen=false;
				    			// tapSelected records a tap on the cell that was already selected,
				    			// which pointerReleased turns into goBack.
				    			if (this.selectedRow == rowOffset && this.selectedCol == colOffset) {
				    				tapSelected=true;
				    			}
				    			selectedRow=rowOffset;
				    			selectedCol=colOffset;
				    			repaint();
	    					}
	    					return;
	    				}
	    				x+=screenTable.widths[colOffset];
	    			}
				}
			}
		}
	}
    /**
     * Finishes a touch: commits an option, ends a drag, runs a menu entry or title bar action, or
     * acts on a second tap of the selected grid cell.
     */
    protected void pointerReleased(int i,int j) {
		if (alertActive) {
			card.showAlert(15,null);
			return;
		}
		super.pointerReleased(i,j);
		// Uses the press position, so a press in the option area commits the highlighted option
		// wherever the finger is lifted.
		if (pressX>getWidth()-sideBarWidth && menuSelection<0 && sideBarVisible) {
			dragged=false;
			draggingOptions=false;
			if (currentGroup>=0) this.confirmEdit();
			touchZone=0;
			return;
		}
		if (pressY>getHeight()-sideBarWidth && menuSelection<0 && !sideBarVisible) {
			dragged=false;
			draggingOptions=false;
			if (currentGroup>=0) this.confirmEdit();
			touchZone=0;
			return;
		}
		// A grid drag has already moved the cursor, so release does nothing more.
		if (dragged) {
			dragged=false;
			this.touchZone=0;
			return;
		}
		int y=this.topOffset;
		int rowOffset=0;
		// Lifting on a menu entry runs it; lifting anywhere else closes the menu.
		if (menuSelection>=0) {
            if (i>barInset && i< barInset +menuWidth && j>= topBarHeight && j<= topBarHeight +menuItemHeight*(menuItems.length-1)) {
                menuSelection=(j- topBarHeight)/menuItemHeight+1;
                activateMenu();
                menuSelection=-1;
                return;
            } else {
                menuOpen=false;
                this.touchZone=0;
                menuSelection=-1;
                repaint();
                return;
            }
        } else if (title.length()>0 && j<= topBarHeight && showTitleBar) {
            // Zones 2 and 3 ask the subclass to cycle back or forward; zone 1 opens the menu with
            // no entry highlighted.
            if (this.touchZone==2) {
                onCycle(-1);
            } else if (this.touchZone==3) {
                onCycle(1);
            } else if (this.touchZone==1) {
                menuOpen=true;
                menuSelection=0;
            }
            this.touchZone=0;
            repaint();
            return;
        }
		// A negated zone means the finger left the bar before release, so nothing happens.
		if (this.touchZone!=0) {
			this.touchZone=0;
			return;
		}
		Enumeration rowEnum = rows.elements();
    	while (rowEnum.hasMoreElements()) {
			ScoreTable screenTable=(ScoreTable)rowEnum.nextElement();
			for (int rowIdx=0; rowIdx<screenTable.rowCount; rowIdx++) {
				if (rowOffset>=minRow && rowOffset<scrollRow) {
					rowOffset++;
					continue;
				}
				if (j<y||j>=y+screenTable.flags[rowIdx]) {
			    	rowOffset++;
			        y+=screenTable.flags[rowIdx];
			        continue;
				}
				shotDigits=0;
				int x=leftMargin;
    			for (int colOffset=0; colOffset<screenTable.columnCount; colOffset++) {
    				if (i>=x && i<x+screenTable.widths[colOffset]) {
    					
    					resetCellState();
    					onCellAction(colOffset, rowOffset, 0);
    					if (cellEnabled) {
			    			// The press already selected this cell, so release on it closes an
			    			// open menu, or calls goBack when the cell was selected before the
			    			// press.
			    			if (this.selectedRow == rowOffset && this.selectedCol == colOffset) {
			    				if (menuOpen) {
			    					menuOpen=false;
			    					repaint();
			    					return;
			    				}
			    				if (this.tapSelected) {
			    					goBack();
			    					return;
			    				}
			    			} else {
			    				menuOpen=false;
			    				this.prevCol=selectedCol;
				    			this.prevRow=selectedRow;
				    			repaint();
			    			}
    					}
    					return;
    				}
    				x+=screenTable.widths[colOffset];
    			}
			}
		}
	}
    /**
     * topRow becomes minRow and the first scroll position, and bottomRow the first pinned row. On
     * grids 80 pixels high or less, a topRow above 1 turns both off.
     */
    protected final void setScroll(int topRow, int bottomRow) {
    	if (contentHeight<=80 && topRow>1) {
    		topRow=0;
    		bottomRow=0;
    	}
		minRow=topRow;
		this.scrollRow=topRow;
		maxRowOffset=bottomRow;
		this.prevRow=0;
		this.prevCol=0;
	}

	/**
	 * Stores a value picked from a list or typed into inputBox. Codes 2 and 3 ask for a move down
	 * or right; with noAction true the setCellValue in this class returns 1.
	 */
	private void applyValue(int i) {
		int rc = setCellValue(this.selectedCol, this.selectedRow, i, true);
		if(rc==2)moveCursor(0,1);
		else if(rc==3) {
			moveCursor(1,0);
			return;
		}
	}

	/**
	 * Maps letter keys to digits, sends digits to setCellValue, and turns other keys into cursor
	 * moves, goBack or special values.
	 */
	protected void keyPressed(int keyCode) {
    	// Key codes can be negative; the sign is dropped only for the alert check.
    	int absCode=keyCode<0?-keyCode:keyCode;
        if (alertActive && (absCode<20 || absCode > 22)) {
            card.showAlert(15,null);
            return;
        }
        super.keyPressed(keyCode);
        char none = '\u0089';
        // letter keys that stand in for digits, per keyboard layout
        char[] mobileKeys={' ','e','t','u','d','g','j','c','b','m'};
        // Each index is a digit, with entries 10 to 19 standing for digits 0 to 9 again; none
        // fills slots that have no letter.
        char[] mobileKeys3={none,'w','e','r','s','d','f','z','x','c',none,'w','e','r','s','d','f','y','x','c'};
        char[] qwertyKeys={'m','r','t','y','f','g','h','v','b','n','m','r','t','z','f','g','h','v','b','n'};
        // deviceType 0 uses qwertyKeys, 2 uses mobileKeys and any other value mobileKeys3.
        char[] keys=mobileKeys3;
        if (this.card.deviceType==0) keys=qwertyKeys;
        else if (this.card.deviceType==2) keys=mobileKeys;
        // The card's key mapping replaces the first ten slots; the arrays are built on each call,
        // so the change does not carry over.
        for (int i=0; i<=9; i++) {
            if (card.keyMapping[i]!=0) keys[i]=card.keyMapping[i];
        }
        int   l=0;
        while (l<=keys.length-1) {
            // Matched without case, first match wins. Example: with qwertyKeys, 'R' matches index
            // 1 and becomes KEY_NUM1, and 't' matches index 2 before index 12.
            if (keys[l]==Character.toLowerCase((char)keyCode)) {
            	if (l>9)
                    keyCode=KEY_NUM0+l-10;
            	else
            		keyCode=KEY_NUM0+l;
                break;
            } else {
                l++;
            }
        }
        // KEY_NUM0 to KEY_NUM9 are '0' to '9', so 58 is one past '9'; the digit goes on as 0 to 9.
        if (keyCode>=KEY_NUM0 && keyCode<58) {
            keyCode=keyCode-KEY_NUM0;
            int ret= setCellValue(selectedCol,selectedRow,keyCode,false);
            if (ret==3) {
            	moveCursor(1,0);
            } else if (ret==2) {
            	moveCursor(0,1);
            }
            repaint();
        } else if (longPressFlag==1 && keyCode=='*') {
            // A long press of '*' stores -999 in the cell.
            setCellValue(selectedCol,selectedRow,-999,true);
        } else {
            // Enter (10) acts as FIRE, '*' as LEFT and '#' as RIGHT, as do the listed codes; other
            // keys go through getGameAction.
            int action;
            if (keyCode==10)
            	action=FIRE;
            else if (keyCode=='*'||keyCode==131||keyCode==111)
            	action=LEFT;
            else if (keyCode=='#'||keyCode==132||keyCode==112)
            	action=RIGHT;
            else
            	action=getGameAction(keyCode);
            // FIRE commits an edit or sends the select command.
            if (action==FIRE) {
            	goBack();
            } else if (action==RIGHT) {
            	if (altActions) {
            		setCellValue(selectedCol,selectedRow,-998,true);
            	} else {
            		moveCursor(1,0);
            	}
            } else if (action==DOWN) {
            	moveCursor(0,1);
            } else if (action==LEFT) {
            	if (altActions) {
            		setCellValue(selectedCol,selectedRow,-997,true);
            	} else {
            		moveCursor(-1,0);
            	}
            } else if (action==UP) {
            	moveCursor(0,-1);
            }
        }
        // The long-press flag applies to one key only.
        longPressFlag=0;
    }

	
    /**
     * Hook for the title bar caps, and for left or right while the menu is open; dir is -1 or 1.
     */
    protected void onCycle(int dir) { }
    /**
     * Moves by x columns and y rows, handling the drop-down menu, the open menu, edit mode and the
     * grid in that order; y of 100 means one row down without wrapping. Returns false when the
     * menu or option strip took the move or no enabled cell was reached, true otherwise.
     */
    protected boolean moveCursor(int x,int y) {
        int saved;
        // Moves the highlight through menu entries, kept between 0 and the last index.
        if (menuSelection >=0) {
            menuSelection+=y;
            if (menuSelection<0) {
                menuSelection=0;
            } else if (menuSelection>menuItems.length-1) {
                menuSelection=menuItems.length-1;
            }
            repaint();
            return false;
        }
        // With the menu open and nothing highlighted, down closes it and left or right cycles
        // views.
        if (menuOpen) {
            if (y==1) {
                menuOpen=false;
                repaint();
            } else if (x==1||x==-1) {
                onCycle(x);
            }
            menuSelection=-1;
            return false;
        }
        // Options form two rows of pageCount cells: x steps through all of them with wrap-around
        // and any y switches row. Example: with pageCount 5, cell 3 moved down gives 8, and cell 9
        // moved right gives 0.
        if (inEditMode) {
            this.selectedCell+=x;
            if (this.selectedCell>(pageCount<<1)-1) {
                this.selectedCell=0;
            } else if (this.selectedCell<0) {
                this.selectedCell=(pageCount<<1)-1;
            }
            if (y>0 || y<0) {
                if (this.selectedCell>pageCount-1) this.selectedCell-=pageCount;
                else this.selectedCell+=pageCount;
            }
            repaint();
            return false;
        } else {
            // A partly typed value is discarded on any grid move.
            shotDigits=0;
            boolean stayInRow=false;
            if (y>1) {
                y=1;
                stayInRow=true;
            }
            // Moving up, the current cell's prevCell can redirect the move: 100 turns it into a
            // step left, and 0 or more picks the column used in the row above.
            if (y<0) {
                resetCellState();
                if (selectedCol>=0) onCellAction(selectedCol,selectedRow, 0);
                if (prevCell==100) {
                    x=-1;
                    y=0;
                } else if (prevCell >=0) {
                    this.selectedCol=prevCell;
                }
            } else if (y>0) {
                resetCellState();
                if (selectedCol>=0)
                	onCellAction(selectedCol,selectedRow, 0);
                // Moving down, nextCell works the same way, with 100 turning the move into a step
                // right.
                if (nextCell==100) {
                    y=0;
                    x=1;
                } else if (nextCell >=0){
                    this.selectedCol=nextCell;
                }
            }
        	this.prevCol=selectedCol;
        	this.prevRow=selectedRow;
            this.selectedRow+=y;
            // Stepping right past the last column goes to column 0 of the next row.
            if (x>0) {
                this.selectedCol=nextColumn(selectedCol, selectedRow, 1);
                if (this.selectedCol ==0) {
                    this.selectedRow++;
                }
            } else if (x<0) {
            	// Stepping left from column 0 lands on the last column of the previous row, seen
            	// here as a column not smaller than before.
            	this.selectedCol=nextColumn(selectedCol, selectedRow, -1);
            	if (this.selectedCol >=prevCol)
                this.selectedRow--;
            }
            ScoreTable screenTable=null;
            if ((screenTable=rowAt(selectedRow))!=null) {
                // Moving down into a table with fewer columns clamps to its last column, and the
                // search then runs leftward.
                if (y>0 && this.selectedCol >screenTable.columnCount-1) {
                    selectedCol=screenTable.columnCount-1;
                    x=-1;
                }
            }
            // Searches from the target cell for an enabled one in the move direction, skipping
            // hidden rows, and stops at the pinned rows or when rows or columns run out.
            while (this.selectedCol >=0 && rowAt(selectedRow)!=null) {
                if (maxRowOffset>0 && selectedRow >= maxRowOffset) {
                    break;
                }
                resetCellState();
                onCellAction(selectedCol,selectedRow, 0);

                // Hidden rows, height 0, are stepped over in the move direction.
                if (heightAtRow(selectedRow)==0) {
                    if (x>0||y>0) {
                        this.selectedRow++;
                        continue;
                    } else if (x< 0 ||y<0) {
                    	this.selectedRow--;
                        continue;
                    }
                } else if (cellEnabled) {
                    // An enabled cell is scrolled into view: down by the rows it lies past the
                    // last visible one, or up by making it the first scrolled row and pulling in
                    // any hidden rows right above it.
                    if (this.selectedRow >this.lastVisibleRow && this.lastVisibleRow >=0) {
                        scrollBy(this.selectedRow - this.lastVisibleRow);
                    } else if (this.selectedRow < this.scrollRow && this.selectedRow >=this.minRow) {
                    	this.scrollRow = this.selectedRow;
                        for (int k=this.selectedRow-1; k>=0; k--) {
                            if (k<this.minRow) break;
                            if (heightAtRow(k)==0) this.scrollRow = k;
                            else break;
                        }
                    }
                    // Pure vertical moves keep the column chosen above.
                    if (x==0) this.selectedCol=this.prevCol;
                    repaint();
                    return true;
                } else if (x<=0 && y<=0) {
                    // A disabled cell is stepped over leftward when moving left or up, and
                    // rightward otherwise.
                    saved=this.selectedCol;
                    this.selectedCol=nextColumn(selectedCol, selectedRow, -1);
                    if (this.selectedCol >=saved) {
                        this.selectedRow--;
                    }
                    continue;
                } else {
                    this.selectedCol=nextColumn(selectedCol, selectedRow, 1);
                    if (this.selectedCol ==0) {
                        this.selectedRow++;
                    }
                    continue;
                }
            }
            // No enabled cell was found: the old selection is put back and the move becomes a
            // scroll, a wrap or opening the menu.
            selectedRow=prevRow;
            selectedCol=prevCol;
            resetCellState();
            // Moving down with more rows past the visible ones and before any pinned rows scrolls
            // by one row instead.
            if (y>0 && (rowAt(this.lastVisibleRow+y)!=null && maxRowOffset>0
            		&& maxRowOffset > this.lastVisibleRow+y)
                || (y>0 && rowAt(this.lastVisibleRow+y)!=null && maxRowOffset==0)) {
                scrollBy(1);
                repaint();
                return true;
            } else if (y>0 && (rowAt(this.lastVisibleRow+y)==null ||
            		this.lastVisibleRow+y >=maxRowOffset)) {
                // At the bottom, unless the move was the no-wrap down, came from a drag, or
                // wrapRows is off, the cursor wraps to the first enabled cell in the first
                // scrolled row right of the old column; with none, it stays put.
                if (!stayInRow && wrapRows && !dragged) {
                    // wrap to the next enabled column of the first row
                    while (++this.selectedCol <rowAt(minRow).columnCount) {
                        resetCellState();
                        onCellAction(selectedCol,minRow, 0);
                        if (this.cellEnabled) break;
                    }
                    if (this.cellEnabled) {
                        this.scrollRow = this.minRow;
                        this.selectedRow = this.scrollRow;
                        repaint();
                        return true;
                    }
                    this.selectedRow=prevRow;
                    this.selectedCol=prevCol;
                    return false;
                }
                return false;
            } else if (y<0 && scrollRow>minRow) {
                // Moving up inside the scrolled area scrolls back one row.
                scrollBy(-1);
                repaint();
            } else if (y<0 && title.length()>0 && showTitleBar &&
            (!card.isTouchDevice || !dragged)) {
                // Moving up from the top opens the menu when a title bar is shown; on touch
                // screens only when not dragging.
                menuOpen=true;
                repaint();
            } else if (wrapRows && y<0 && scrollRow==minRow && !dragged) {
                // wrap to the previous enabled column of the last row
                saved=prevRow;
                while (moveCursor(0,100)) drawRows(null);
                // The loop above moved down without wrapping, with drawRows(null) updating the
                // scroll without drawing, until it reached the last row; the old previous row is
                // put back before stepping left to an enabled column.
                prevRow=saved;
                while (--this.selectedCol >=0) {
                    resetCellState();
                    onCellAction(selectedCol,selectedRow, 0);
                    if (this.cellEnabled) break;
                }
                if (!this.cellEnabled) {
                    this.selectedRow=this.prevRow;
                    this.selectedCol=this.prevCol;
                    return false;
                }
                return true;
            }
        }
        return true;
	}

	/**
	 * Returns currentColumn plus direction, moving to the last column of the previous row or
	 * column 0 of the next when it leaves the table, or -1 when there is no such row.
	 */
	private int nextColumn(int currentColumn, int startRow, int direction) {
        ScoreTable table=rowAt(startRow);
        int column=currentColumn+direction;
        if (column<0 || column>table.columnCount-1) {
            if (rowAt(startRow+direction)==null) return -1;
            column=(column<0?rowAt(startRow+direction).columnCount-1:0);
        }
		return column;
	}

	/**
	 * Scrolls by row rows, never above minRow, and keeps going while the new first row is hidden;
	 * forward moves wait until lastVisibleRow is known.
	 */
	private void scrollBy(int row) {
        do {
        	if (scrollRow+row<minRow) {
        		scrollRow=minRow;
        	} else if (lastVisibleRow>=0 || row<0) {
        	   scrollRow+=row;
        	}
        } while (heightAtRow(scrollRow)==0 && lastVisibleRow>=0);
    }

	/**
	 * Returns the table holding global row, or null for negative rows and rows past the end.
	 * Example: with tables of 3 and 5 rows, row 4 is in the second, as 4 - 3 = 1 fits its 5 rows.
	 */
	public final ScoreTable rowAt(int row) {
		int index=0;
		if (row<0) return null;
		Enumeration rowEnum = rows.elements();
		while (rowEnum.hasMoreElements()) {
			ScoreTable screenTable=(ScoreTable)rowEnum.nextElement();
			if (row-index <= screenTable.rowCount-1) {
				return screenTable;
			}
			index += screenTable.rowCount;
		}
		return null;
	}
	/**
	 * ScoreTable.flags[] holds the per-row heights throughout this class. A height of 0 marks a
	 * hidden row that cursor moves and scrolling skip.
	 */
	public final int heightAtRow(int row) {
		// Subtracts each table's row count until row falls inside one; -1 past the last table.
		Enumeration rowEnum = rows.elements();
		while (rowEnum.hasMoreElements()) {
			ScoreTable screenTable=(ScoreTable)rowEnum.nextElement();
			if (row <= screenTable.rowCount-1) {
				return screenTable.flags[row];
			}
			row -= screenTable.rowCount;
		}
		return -1;
	}
	/**
	 * Draws visible rows from the top, or with g null only works out lastVisibleRow and scrolling.
	 * Header rows before minRow are always drawn, rows from minRow up to scrollRow are skipped,
	 * and drawing stops at the first row that would overlap the pinned rows, which are then drawn
	 * right below it.
	 */
	private void drawRows(Graphics g) {
        int yOffset=this.topOffset+this.topPad;
        int rowOffset=0;
        this.lastVisibleRow=-1;
        int pinnedHeight=0;
        // Keeps a selection above the scroll position visible.
        if (this.selectedRow<this.scrollRow && this.selectedRow>=this.minRow) {
        	scrollRow=this.selectedRow;
        }
        Enumeration rowEnum = rows.elements();
		while (rowEnum.hasMoreElements()) {
			ScoreTable screenTable=(ScoreTable)rowEnum.nextElement();
			for (int rowIndex=0; rowIndex<screenTable.rowCount; rowIndex++) {
			if (rowOffset>=minRow && rowOffset<scrollRow) {
				rowOffset++;
				continue;
			}
			// rows from maxRowOffset on are pinned to the bottom
			ScoreTable lastTable=rowAt(this.maxRowOffset);
			if (this.maxRowOffset>0) {
		        pinnedHeight=0;
		        for (int k=0; k<this.totalRows()-this.maxRowOffset; k++) {
		        	pinnedHeight+=lastTable.flags[lastTable.rowCount-1-k];
		        }
			}
	        // A row stops the drawing when it would not fit above the pinned rows, or when it is
	        // itself pinned.
	        if ((yOffset+screenTable.flags[rowIndex]>this.contentHeight-pinnedHeight)||
	        		(this.maxRowOffset>0&&rowOffset>=this.maxRowOffset)) {
	            this.lastVisibleRow=rowOffset-1;
	            if (this.maxRowOffset>0) {
	                int h=0;
	                for (int l=0; l<this.totalRows()-this.maxRowOffset; l++) {
	                    for (int column=0; column<lastTable.columnCount; column++) {
	                    	resetCellState();
	                    	onCellAction(column,this.maxRowOffset+l,0);
	                    	// Each pinned row advances y by its own height.
	                    	if ((h=heightAtRow(this.maxRowOffset+l))>0 && g!=null) {

	                    		drawCell(g, lastTable.columnX(column), yOffset, lastTable.widths[column], h);
	                    	}
	                    }
	                    yOffset+=h;
	                }
	            }
	            // A selection below the last drawn row scrolls one row and repaints, so repeated
	            // paints bring it into view.
	            if (this.selectedCol>=0 && this.selectedRow > this.lastVisibleRow) {
	                scrollBy(1);
	                repaint();
	            }
	            return;
	        }
	        if (g!=null) {
	        	for (int colOffset=0; colOffset<screenTable.columnCount; colOffset++) {
	        		if (screenTable.flags[rowIndex]>0) {
	        			resetCellState();
	        			onCellAction(colOffset,rowOffset,0);
	        			// The selected enabled cell is highlighted unless the menu is open; a
	        			// negative fill keeps its sign so drawCell still circles it, and partly
	        			// typed digits replace its text.
	        			if (rowOffset ==this.selectedRow && colOffset ==this.selectedCol
	        					&& !this.menuOpen && !this.tapPending && this.cellEnabled) {
	        				if (this.fillColor<-1) {
	        					this.fillColor=-colorHighlight;
	        				} else {
	        					this.fillColor=colorHighlight;
	        				}
	        				this.textColor=colorWhite;
	        				if (shotDigits > 0) {
	        					this.cellText=shotText.toString();
	        				}
	        			}
	        			drawCell(g, screenTable.columnX(colOffset), yOffset, screenTable.widths[colOffset],
	        					screenTable.flags[rowIndex]);
	        		}
	        	}
	        }
	        yOffset+=screenTable.flags[rowIndex];
	        rowOffset++;
	        }
	  	  }
			// Every row fitted.
			this.lastVisibleRow=rowOffset-1;
			if (this.selectedCol >= 0 && this.selectedRow >lastVisibleRow) {
				scrollBy(1);
				repaint();
			}
		}
		/**
		 * Appends a table, sets each row to rowHeight, and splits contentWidth evenly, giving
		 * column 0 the remainder less one pixel. Example: width 236 over 4 columns gives columns 1
		 * to 3 59 pixels each and column 0 236 - 177 - 1 = 58.
		 */
		public final void addRow(ScoreTable table) {
			rows.addElement(table);
			for (int j=0; j<table.rowCount; j++)
				table.flags[j]=rowHeight;
			int i=0;
			for (int j=1; j<table.columnCount; j++) {
				table.widths[j] = this.contentWidth /table.columnCount;
				i+=table.widths[j];
			}
			table.widths[0] = this.contentWidth -i-1;
		}
		/**
		 * Total rows across all tables.
		 */
		private int totalRows() {
			int n=0;
			Enumeration rowEnum = rows.elements();
			while (rowEnum.hasMoreElements()) {
				ScoreTable screenTable=(ScoreTable)rowEnum.nextElement();
				n+=screenTable.rowCount;
			}
			return n;
		}
		/**
		 * Checks and assembles a value for the cell. Returns -1 when the value is rejected, 0
		 * while more digits are expected and 1 when done; callers also treat 2 and 3 as a move
		 * down or right.
		 */
		protected int setCellValue(int column, int row, int value, boolean noAction) {
			int digitsNeeded=0;
			cellType=0;
			resetCellState();
			onCellAction(column,row,0);
	        // noAction, cellType 5, or -2 on cellType 3 store the value as given. Otherwise a
	        // typed value is rejected when the type is 0, type 1 gets other than 2 to 6, type 2
	        // other than 0 or 2 to 6, type 8 above 4, type 9 other than 0, 2, 4, 5, 6 or 8, or
	        // type 4 a second digit above 8.
	        if (noAction||cellType==5 ||
	        		(cellType==3 && value==-2)) {
	            pendingShot=value;
	            if (inEditMode) inEditMode=false;
	            return 1;
	        } else if (cellType==0 || (cellType==1 && (value <2 || value >6)) ||
	        		(cellType==2 && value !=0 && (value <2 || value >6)) ||
	        		(cellType==8 && value >4) ||
	        		(cellType==9 && value !=2 && value !=4 && value !=5 && value !=6 && value !=8 && value !=0) ||
	        		(cellType==4 && shotDigits>0 && value >8))
	            return -1;
	        // collect typed digits until the cell type's digit count is reached
	        shotDigitBuf[shotDigits++]=value;
	        // pendingShot and shotText are rebuilt from every digit typed so far.
	        pendingShot=0;
	        shotText.setLength(0);
	        for (int idx=0; idx<shotDigits; idx++) {
	            shotText.append(shotDigitBuf[idx]);
	            // A negative entry ends input at once.
	            if (shotDigitBuf[idx]<0) {
	                shotDigits=0;
	                if (inEditMode) inEditMode=false;
	                return 1;
	            }
	            // Types 1 to 4 take two digits when the first is 1, else one. Example for type 4:
	            // typing 1 shows "1_" and returns 0, then 2 gives 12 and returns 1.
	            if (cellType>0 && cellType<5) {
	                pendingShot=pendingShot*10+shotDigitBuf[idx];
	                if (shotDigitBuf[0]==1) {
	                	digitsNeeded=2;
	                } else {
	                	digitsNeeded=1;
	                }
	                if (shotDigits>1 && value<0) break;
	            } else if (cellType==12 || cellType==13) {
	                // Types 12 and 13 take three digits shown with a point after the second.
	                // Example: 1, 2 and 5 build 10, then 120, then 125, shown as "12.5".
	                digitsNeeded=3;
	                if (idx==2) {
	                	pendingShot+=shotDigitBuf[idx];
	                } else {
	                	pendingShot=10*(pendingShot+shotDigitBuf[idx]);
	                }
	            } else if (cellType==10 || cellType==11 || 
	            		cellType == 16) {
	                // Types 10, 11 and 16 take three digits and type 14 two, read as a plain
	                // decimal number.
	                digitsNeeded=3;
	                pendingShot=10*pendingShot+shotDigitBuf[idx];
	            } else if (cellType==14) {
	                digitsNeeded=2;
	                pendingShot=10*pendingShot+shotDigitBuf[idx];
	            } else if (cellType>0) {
	            	// Other types take one digit.
	            	digitsNeeded=1;
	                pendingShot=shotDigitBuf[0];
	            }
	        }
	        // Underscores show the digits still to come.
	        for (int idx=shotDigits; idx<digitsNeeded; idx++) {
	            shotText.append('_');
	        }
	        if (cellType==12 || cellType==13) {
	            shotText.insert(2,'.');
	        }
	        // Once enough digits arrive, the count resets and edit mode ends.
	        if (shotDigits>=digitsNeeded) {
	            shotDigits=0;
	            if (inEditMode) inEditMode=false;
	            return 1;
	        } else {
	            return 0;
	        }
		}
		/**
		 * In edit mode commits the highlighted option; otherwise passes the card's select command
		 * to commandAction.
		 */
		private void goBack() {
            if (inEditMode) {
                confirmEdit();
                return;
            }
            commandAction(card.selectItemCommand, this);
        }
		/**
		 * Paints one cell from the per-cell fields: fill, border, an optional round badge at the
		 * left, then the text centered or left-aligned, circled when the fill was negative.
		 */
		private void drawCell(Graphics g, int x, int y, int width, int height) {
        int badgeSize;
        int circled=0;
        // a fill color below -1 marks a circled cell
        if (fillColor<-1) {
            fillColor = -fillColor;
            circled=1;
        }
        // A fill of -1 means no fill.
        if (fillColor !=-1) {
            g.setColor(fillColor);
            if (this.cornerRadius>0) {
                g.fillRoundRect(x+1, y+1, width-1, height-1,8,8);
            } else {
                g.fillRect(x+1, y+1, width-1, height-1);
            }
        }
        if (drawBorder) {
            g.setColor(borderColor);
            if (this.cornerRadius>0) {
                g.drawRoundRect(x, y, width, height,8,8);
            } else {
                g.drawRect(x, y, width, height);
            }
            // The left line is drawn in the fill color over the left border edge.
            g.setColor(fillColor);
            if (drawLeftLine) {
                g.drawLine(x, y+1, x, y+height-1);
            }
        }
        // Compared by reference, so text is skipped while cellText is the "" literal that
        // resetCellState sets.
        if (cellText !="") {
            g.setColor(textColor);
            g.setFont(this.cellFont);
            int badgeDiameter = 0;
            // The badge is a filled circle at the left, colored by whether badgeText is "1", and
            // the text shifts right by one digit's width plus 4.
            if (badgeText.length()>0) {
                badgeDiameter= cellFont.stringWidth("2")+4;
                if (badgeText.equals("1")) {
                    g.setColor(24576);
                } else {
                    g.setColor(6291456);
                }
                badgeSize = this.cellFont.stringWidth("10");
                if (badgeSize < cellFont.getHeight()+2) badgeSize =this.cellFont.getHeight()+2;
                // Badge diameter is at least the width of "10" or the font height plus 2, and at
                // most the cell height less 2.
                if (badgeSize > height-2)
                badgeSize = height- 2;
                g.fillArc(x+2,y+height/2-badgeSize/2,badgeSize,badgeSize,0,360);
                g.setColor(colorWhite);
                g.drawString(badgeText,x+2+badgeSize/2,
                y+(height-(this.textInset<<1)-fontBaseline(this.cellFont))/2+this.textInset-1, Graphics.HCENTER|Graphics.TOP);
                g.setColor(textColor);
            }
            if (textAlign==Graphics.HCENTER) {
                // Text top that centers the baseline in the height left after both insets.
                // Example: height 20, inset 2 and baseline 12 give y + 3.
                g.drawString(cellText,x+width/2+badgeDiameter+1,y+(height-(this.textInset <<1)-fontBaseline(this.cellFont))/2+this.textInset-1,Graphics.HCENTER|
                Graphics.TOP);
                // The circle uses the shorter side of the cell so it stays inside.
                if (circled==1) {
                	if (height>width) {
                		g.drawArc(x+2, y+height/2-(width-2)/2, width-4, width-4, 0, 360);
                	}
                	else {
                		g.drawArc(x+width/2-(height-2)/2, y+1, height-1, height-2, 0, 360);
                	}
                }
            } else {
                g.drawString(cellText,x+badgeDiameter+2,y+(height-(this.textInset<<1)-fontBaseline(this.cellFont))/2+this.textInset-1,Graphics.LEFT|
                Graphics.TOP);
            }
        }
    }
	/**
	 * Before the canvas shows, moves the selection right and then down to the first enabled cell
	 * from where it is; with none left the selection becomes -1, -1.
	 */
	protected void showNotify() {
        while (selectedCol>=0 && rowAt(selectedRow)!=null) {
            resetCellState();
            onCellAction(selectedCol,selectedRow,0);
            if (this.cellEnabled) break;
            selectedCol=nextColumn(selectedCol, selectedRow , 1);
            if (selectedCol==0) {
            	selectedRow++;
            }
        }
        if (rowAt(selectedRow)==null) {
            this.selectedCol=-1;
            this.selectedRow=-1;
        }
        super.showNotify();
    }
	
	/**
	 * Defaults for one cell; every query calls this before onCellAction so the subclass sets only
	 * what differs, and cellEnabled starts false.
	 */
	private void resetCellState() {
        textInset=(baseOffset +ScoreEntryCanvas.lineSpacing /2);
        drawBorder=true;
        borderColor = COLOR_BORDER;
        fillColor=colorWhite;
        textColor=0;
        cellFont=(baseFont);
        cellText="";
	    badgeText="";
        textAlign=Graphics.HCENTER;
        cellEnabled=false;
        pendingShot=0;
        cellType=0;
        prevCell=-1;
        nextCell=-1;
        drawLeftLine=false;
        cornerRadius=0;
    }
	/**
	 * cardIdx is not used; no value is preselected.
	 */
	public final void openSetValue(int cardIdx) {
        openInput("Set Value", -1);
    }
	/**
	 * Non-touch only, with a selected cell. Cell types 17, 20 and 22 get value 1 at once; other
	 * cells enter edit mode so paint shows their options.
	 */
	public final void openInput(String commandTitle,int pendingValue) {
        if (selectedRow < 0 || selectedCol<0 || card.isTouchDevice)
            return;
        shotText.setLength(0);
        resetCellState();
        onCellAction(selectedCol,selectedRow,1);
        if (cellType!=17 &&
        		cellType!=20 &&
        		cellType!=22) {
        	onEditModeChanged(true);
        	this.commandTitle=commandTitle;
        	this.pendingValue=pendingValue;
        	inEditMode=true;
        } else {
        	setCellValue(selectedCol,selectedRow,1,false);
        }
        repaint();
    }
	protected void onEditModeChanged(boolean editing) { }
	/**
	 * Lays out again only when this canvas is on screen and its size differs from the last layout,
	 * then reselects an enabled cell.
	 */
	public void sizeChanged(int i,int j) {
		if (this == card.display.getCurrent() && (initialWidth != getWidth() || initialHeight != getHeight())) {
			showDefaultTitle();
			showNotify();
		}
	}
	protected void showDefaultTitle() {
		// Default sample string for layout, with 32 extra pixels.
		layout("OutParHcp+33+33+33+33", 32);
	}
	/**
	 * With s null, applies the number typed into inputBox on OK. Otherwise, unless it is the back
	 * command, applies the entry picked on chooseScreen: "-" as -2, " " as -1, "yes" as 1, "no" as
	 * 0, and other labels by cell type. Then shows this canvas again.
	 */
	public void commandAction(Command c,Displayable s) {
        if (s==null) {
            if (c==card.okCommand && inputBox.getString().length()>0) {
                // Short.parseShort throws NumberFormatException for text that is not a short
                // integer.
                applyValue(Short.parseShort(inputBox.getString()));
            }
        } else if (c!=card.backCommand) {
            int j=card.chooseScreen.getSelectedIndex();
            String selectedLabel=null;
            if (j>=0) {
                selectedLabel=card.chooseScreen.getString(j);
            }
            onCellAction(selectedCol,selectedRow,0);
            if (selectedLabel.equals("-")) {
                applyValue(-2);
            } else if (selectedLabel.equals(" ")) {
                applyValue(-1);
            } else if (selectedLabel.equals("yes")) {
                applyValue(1);
            } else if (selectedLabel.equals("no")) {
                applyValue(0);
            } else if (cellType==9) {
                // For cellType 9, list positions 1 to 5 give values 5, 4, 6, 8 and 2; types 7 and
                // 8 store the position itself, and other types parse the label.
                if (j==1) applyValue(5);
                else if (j==2) applyValue(4);
                else if (j==3) applyValue(6);
                else if (j==4) applyValue(8);
                else if (j==5) applyValue(2);
            } else if (cellType==7 || cellType==8) {
                applyValue(j);
            } else if (cellType>0){
                applyValue(Integer.parseInt(selectedLabel));
            }
        }
        card.display.setCurrent(this);
	}
    /**
     * Baseline of f, or its height less 4 when the reported baseline is under 3; that case also
     * sets the shared baseOffset to 0. Example: a height of 16 gives 12.
     */
    public static int fontBaseline(Font f) {
        int baseline=f.getBaselinePosition();
        if (baseline<3) {
            baseline=f.getHeight()-4;
            baseOffset=0;
        }
        return baseline;
    }
    /**
     * Only arrow keys repeat, through keyPressed.
     */
    protected void keyRepeated(int keyCode) {
        switch (getGameAction(keyCode)) {
            case UP: case DOWN: case LEFT: case RIGHT:
                keyPressed(keyCode);
                break;
        }
    }
    /**
     * Makes each table's column widths sum to contentWidth - 1, taking pixels from column 0 or
     * adding them to columns in turn, and sets topPad from the height the rows leave.
     */
    public final void updateColumnWidths() {
		int h=0;
		Enumeration rowEnum = rows.elements();
		while (rowEnum.hasMoreElements()) {
			ScoreTable screenTable=(ScoreTable)rowEnum.nextElement();
			// Adds each row that still fits in contentHeight.
			for (int k=0; k<screenTable.rowCount; k++) {
				if (h+screenTable.flags[k]<= this.contentHeight)
					h+= screenTable.flags[k];
			}
			int t=0;
			while (screenTable.totalWidth()>this.contentWidth-1) screenTable.widths[0]--;
			// Example: widths summing to 230 against a target of 235 give one pixel each to
			// columns 0 to 4, wrapping round when there are fewer columns.
			while (screenTable.totalWidth()<this.contentWidth-1) {
				screenTable.widths[t++]++;
				if (t>=screenTable.columnCount) t=0;
			}
		}
	    // Leftover height over 3 gives 2 pixels, exactly 3 gives 1, else 0.
	    if (this.contentHeight-h>3)
	        this.topPad=2;
	    else if (this.contentHeight-h>2)
	        this.topPad=1;
	    else this.topPad=0;
	}

    /**
     * Runs the entry at menuSelection, counting from 1 and skipping the current view as drawTopBar
     * does; view entries send the card's commands to commandAction, and the screen entry toggles
     * full screen and renames itself.
     */
    protected final void activateMenu() {
        int idx=1;
        String item;
        for (int k=0; k<menuItems.length; k++) {
            if (menuItems[k].equalsIgnoreCase(title)) {
                continue;
            }
            if (idx==menuSelection) {
                if ((item=menuItems[k]).equalsIgnoreCase("Hole View")) {
                    commandAction(card.holeViewCommand,this);
                } else if (item.equalsIgnoreCase("GPS View")) {
                    commandAction(card.shotTrackingCommand,this);
                } else if (item.equalsIgnoreCase("Sidegames")) {
                    commandAction(card.sidegamesCommand,this);
                } else if (item.equalsIgnoreCase("Scorecard")) {
                    commandAction(card.scorecardCommand,this);
                } else if (item.equalsIgnoreCase("Statistics")) {
                    commandAction(card.statisticsCommand,this);
                } else if (item.equalsIgnoreCase("Full Screen") || item.equalsIgnoreCase("Normal Screen")){
                    card.fullScreen=!card.fullScreen;
                    if (card.fullScreen) {
                        menuItems[menuItems.length -1]="Normal Screen";
                    } else {
                        menuItems[menuItems.length -1]="Full Screen";
                    }
                    setFullScreenMode(card.fullScreen);
                }
                return;
            }
            idx++;
        }
    }
    /**
     * Commits the highlighted option: ".." flips the page, and any other cell becomes an option
     * index whose value goes to setCellValue. A result above 0 ends edit mode.
     */
    protected final void confirmEdit() {
        if (selectedCell<0) return;
        // the ".." cell switches between the two option pages
        if (selectedCell==this.overflowIndex) {
            // Leaving the second page highlights ".." at the end of the first; going to it
            // highlights ".." at cell 0.
            if (pageToggled) selectedCell=2*pageCount-1;
            else selectedCell=0;
            pageToggled=!pageToggled;
            repaint();
            return;
        }
        // Cells after ".." on the second page shift by pageCount - 1 to their option index.
        // Example: with pageCount 5, cell 6 becomes option 10.
        if (selectedCell>this.overflowIndex && this.overflowIndex >=0) {
            selectedCell+=pageCount-1;
        }
        // The touch side bar uses the touch value table; the bottom strip uses optionValues.
        int[] vals;
        if (this.sideBarVisible && card.isTouchDevice)
            vals=touchOptionValues[currentGroup];
        else
            vals=optionValues[currentGroup];
        int ret;
        // A cell past the end of the values stores 0.
        if (selectedCell>vals.length-1) {
            ret=setCellValue(selectedCol,selectedRow,0,false);
        } else {
            ret=setCellValue(selectedCol,selectedRow,vals[selectedCell],false);
        }
        if (ret>0) {
            selectedCell=-1;
            pageToggled=false;
            this.inEditMode=false;
            if (!card.isTouchDevice) onEditModeChanged(false);
        } else if (card.isTouchDevice) {
            selectedCell=-1;
        }
        if (ret==3) {
            moveCursor(1,0);
        } else if (ret==2) {
            moveCursor(0,1);
        }
        repaint();
    }
    /**
     * Leaves edit mode without storing a value.
     */
    protected final void cancelEdit() {
        this.inEditMode=false;
        if (!card.isTouchDevice) onEditModeChanged(false);
        selectedCell=-1;
        repaint();
    }
	/**
	 * System fonts from small to large, plain before bold at each size; fitFont, layout and
	 * card.fontSize index into it.
	 */
	public static Font[] fonts={
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE)
	};
	/**
	 * Option labels per group for the bottom strip, indexed by currentGroup; each row pairs by
	 * position with optionValues.
	 */
	static String[][] optionLabels={
        {" ","0","1","2","3","4","-","5","6","7","8","9"},
        {" ","0","1","2","3","4"," ","5","6","7","8","9"},
        {" ","Fairway","Long","Left","Right","Short"},
	    {" ","Up&Down","Sand Save"," ","Up&Down Attempt","Sand Attempt"},
        {""},
	    {"Set","Unset","Carryover"," "},
	    {"Push","Clear"," "," "},
	    {" ","2","3","4","5","6"},
	    {"No Hcp","Full Hcp","Hcp Diff","Hcp Value"},
        {"Yes","No"," "," "},
        {" ","Front","Middle","Back"},
        {" ","Left","Center","Right"},
        {"Set"," "," "," "},
        {"Front","Back"," "," "},
        {" ","Straight","Long","Left","Right","Short"},
        {" ","Fairway","Green","Hole", "Rough","Water","Bunker","OoB"},
        {"GPS Off"," "," "," "},
        {"Edit Shot"," "," "," "},
        {"Add Shot"," "," "," "}
    };
    /**
     * Value stored for each label in optionLabels; in the digit groups -1 and -2 stand for the
     * blank and "-" entries, as in commandAction.
     */
    static int[][] optionValues={
        {-1,0,1,2,3,4,-2,5,6,7,8,9},
        {-1,0,1,2,3,4,-1,5,6,7,8,9},
        {0,5,2,4,6,8},
	    {0,2,4,0,1,3},
        {0},
	    {2,0,3,0},
	    {2,0,0,0},
	    {0,2,3,4,5,6},
	    {0,1,2,3},
        {1,0,0,0},
	    {0,1,2,3},
	    {0,1,2,3},
	    {1,0,0,0},
	    {1,3,0,0},
        {0,5,2,4,6,8},
	    {0,3,2,1,4,5,6,7},
	    {1,0,0,0},
	    {1,0,0,0},
	    {1,0,0,0}
    };
	/**
	 * Labels for the touch side bar, in the same groups as optionLabels but with "-" and the
	 * blanks first in the digit groups and no blank in group 3.
	 */
	static String[][] touchOptionLabels={
	        {" ","-","0","1","2","3","4","5","6","7","8","9"},
            {" "," ","0","1","2","3","4","5","6","7","8","9"},
	        {" ","Fairway","Long","Left","Right","Short"},
	        {" ","Up&Down","Sand Save","Up&Down Attempt","Sand Attempt"},
	        {""},
	        {"Set","Unset","Carryover"," "},
            {"Push","Clear"," "," "},
	        {" ","2","3","4","5","6"},
            {"No Hcp","Full Hcp","Hcp Diff","Hcp Value"},
            {"Yes","No"," "," "},
	        {" ","Front","Middle","Back"},
	        {" ","Left","Center","Right"},
            {"Set"," "," "," "},
            {"Front","Back"," "," "},
	        {" ","Straight","Long","Left","Right","Short"},
	        {" ","Fairway","Green","Hole", "Rough","Water","Bunker","OoB"},
            {"GPS Off"," "," "," "},
	        {"Edit Shot"," "," "," "},
	        {"Add Shot"," "," "," "}
	    };
		/**
		 * Values for touchOptionLabels, used by confirmEdit while the side bar is shown.
		 */
		static int[][] touchOptionValues={
	        {-1,-2,0,1,2,3,4,5,6,7,8,9},
            {-1,-1,0,1,2,3,4,5,6,7,8,9},
	        {0,5,2,4,6,8},
	        {0,2,4,1,3},
	        {0},
	        {2,0,3,0},
            {2,0,0,0},
	        {0,2,3,4,5,6},
            {0,1,2,3},
            {1,0,0,0},
	        {0,1,2,3},
	        {0,1,2,3},
            {1,0,0,0},
            {1,3,0,0},
	        {0,5,2,4,6,8},
	        {0,3,2,1,4,5,6,7},
            {1,0,0,0},
	        {1,0,0,0},
	        {1,0,0,0}
	    };
}

/*
 * Shows a full-screen splash picture with version and trial text, then sends the user on to the
 * main menu or the registration form. renderSplash picks one of three splash images by screen
 * size, aligns it to the bottom, draws a green top band and the text, and rotates the result for
 * landscape screens; paint reuses it or renders once more if the canvas size changed. Until
 * enableCommands sets state 1, any key or tap opens the settings form; afterwards it opens the
 * main menu unless the trial has expired.
 */
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SplashCanvas extends Canvas implements CommandListener
{
	private MScoreCard mScoreCard;
	private String title;
	private String subtitle = " ";
	private byte state = 0;
	private Image splashImage = null;
	private Image scaled = null;

	public SplashCanvas(MScoreCard _mScoreCard, boolean loading)
	{
		// Width is taken before full-screen mode is set.
		_mScoreCard.screenWidth = getWidth();

		// initialize display
		setFullScreenMode(true);

		mScoreCard = _mScoreCard;

		// load splash images
		splashImage = renderSplash(getWidth(), getHeight(), loading);
	}

	public final void commandAction(Command c, Displayable d)
	{
		// Cleared on any command, before the action chosen below.
		mScoreCard.timerCloseSplash = 0;
		
		// Register is recognised by its label, since enableCommands creates that command inline;
		// any other command, such as Continue, opens the main menu.
		if (c == mScoreCard.exitCommand)
		{
			// quit
			mScoreCard.quit();
		}
		else if (c.getLabel().equals("Register"))
		{
			// open registration form
			mScoreCard.settingsForm(0, null);			
		}
		else
		{
			// continue
			mScoreCard.showMainMenu(0);
		}
	}

	public final void paint(Graphics g)
	{
		Image render;
		
		// splashImage was rendered at construction size; if the canvas differs, a second render
		// without loading text is made once and cached in scaled.
		if (splashImage.getWidth() == getWidth() && splashImage.getHeight() == getHeight())
			// full size
			render = splashImage;
		else
		{
			// resized
			if (scaled == null)
				scaled = renderSplash(getWidth(), getHeight(), false);
			render = scaled;
		}

		g.drawImage(render, getWidth()/2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
	}

	protected final void keyPressed(int keyCode)
	{
		// Before enableCommands, or once a trial has expired, any key opens the settings form.
		if (state == 1 && (mScoreCard.version == 1 || mScoreCard.expiryDate >= 0))
		{
			mScoreCard.timerCloseSplash = 0;
			mScoreCard.showMainMenu(0);
		}
		else
			mScoreCard.settingsForm(0, null);
	}

	protected final void pointerPressed(int x, int y)
	{
		// Taps act like a key press; keyPressed ignores the code.
		keyPressed(13);
	}
	
	public final void enableCommands()
	{
		state = 1;
		
		// The full version (version 1) adds no commands; a trial gets Register plus Exit once
		// expired, else Continue.
		if (mScoreCard.version != 1)
		{
			addCommand(new Command("Register", Command.SCREEN, 1));
			
			if (mScoreCard.expiryDate < 0)
				addCommand(mScoreCard.exitCommand);
			else
				addCommand(new Command("Continue", Command.CANCEL, 2));
		}
		
		setCommandListener(this);
	}

	private Image renderSplash(int width, int height, boolean loading)
	{
		String imageName = "splash_240x240.png";
		int ydisp = 15;
		Image source;
		Graphics gr;
		Image r;
		boolean rotate = false;

		// check aspect ratio of splash
		if (width > 480 && height <= 854 && width > height)
		{
			// Large landscape screens up to 854 tall are laid out in portrait size and rotated at
			// the end, e.g. 800x480 becomes 480x800.
			int tmp = width;
			width = height;
			height = tmp;
			rotate = true;
		}

		// Up to 320x480 the 240x240 image is kept unless a side exceeds 240; larger screens use
		// the 480x854 image.
		if (width <= 320 && height <= 480)
		{
			if (width > 240 || height > 240)
			{
				// smaller than VGA and bigger than smaller splash
				// use 320x480
				imageName = "splash_320x480.png";
				
				// ydisp aligns the image bottom with the screen bottom, e.g. height 400 gives -80;
				// below 355 it stays at -125.
				if (height < 355)
					ydisp = -125;
				else
					ydisp = height - 480;
			}
		}
		else
		{
			imageName = "splash_480x854.png";
			
			// Same bottom alignment for the 480x854 image, fixed at -325 below height 530.
			if (height < 530)
				ydisp = -325;
			else
				ydisp = height - 854;
		}

		// prepare subtitle

		if (loading)
			title = "Loading, please wait...";
		else
		{
			title = "V." + mScoreCard.versionStr;
			
			if (mScoreCard.version != 1)
			{
				title += " (Trial)";
				
				// expiryDate is read three ways: negative means expired, under 1000 a count of
				// uses left, otherwise a millisecond time compared with now.
				if (mScoreCard.expiryDate < 0)
					subtitle = "expired";
				else if (mScoreCard.expiryDate < 1000)
					subtitle = mScoreCard.expiryDate + " times left";
				else
				{
					Date now = new Date();
			        // Whole days remaining plus one, e.g. 1.5 days ahead gives 2.
			        long daysLeft = ((mScoreCard.expiryDate - now.getTime()) / 86400000L) + 1;
					subtitle = daysLeft + " days left";
				}
			}
		}

		source = mScoreCard.loadImage(imageName, false);

		// handle horizontal splash image
		if (source != null && width > height && source.getWidth() < width && source.getHeight() >= height)
		{
			// A landscape screen whose image is narrower than it but tall enough is drawn in
			// portrait size and rotated.
			int tmp = width;
			width = height;
			height = tmp;
			rotate = true;
		}

		r = Image.createImage(width, height);

		gr = r.getGraphics();

		if (source != null)
		{
			gr.drawImage(source, width / 2, ydisp, Graphics.HCENTER | Graphics.TOP);

			gr.setColor(9, 85, 0);
			// A 15-pixel green band across the top, with corner images drawn over it only when
			// both load.
			gr.fillRect(0, 0, width, 15);

			source = mScoreCard.loadImage("top1.png", false);
			Image source2 = mScoreCard.loadImage("top2.png", false);
			if (source != null && source2 != null)
			{
				gr.drawImage(source, 0, 0, Graphics.TOP | Graphics.LEFT);
				gr.drawImage(source2, width - 1, 0, Graphics.TOP | Graphics.RIGHT);
			}
		}

		gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// The title sits one baseline height plus 3 above the bottom so the subtitle fits below
		// it.
		int br = ScoreEntryCanvas.fontBaseline(gr.getFont());
		gr.setColor(ScoreEntryCanvas.colorWhite);
		gr.drawString(title, width / 2, height - br - 3, Graphics.BOTTOM | Graphics.HCENTER);
		gr.drawString(subtitle, width / 2, height - 1, Graphics.BOTTOM | Graphics.HCENTER);

		if (rotate)
			return Image.createImage(r, 0, 0, r.getWidth(), r.getHeight(), Sprite.TRANS_ROT270);
		else
			return r;
	}
}

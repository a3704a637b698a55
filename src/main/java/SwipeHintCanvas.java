/*
 * Full-screen hint telling the user how to activate the keypad, worded for a swipe or the UP key
 * depending on whether the device reports pointer motion. An upward drag or the UP game action
 * calls the listener's commandAction with a null command and this canvas, so the listener must
 * implement CommandListener and tell this case apart by the displayable.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SwipeHintCanvas
extends Canvas {
    Displayable listener;
    MScoreCard card;
    public Timer hintTimer;
    /**
     * Y of the last press, the start point for measuring an upward drag.
     */
    private int pointerY;

    public SwipeHintCanvas(MScoreCard mScoreCard, Displayable displayable) {
        this.listener = displayable;
        this.card = mScoreCard;
    }

    public final void showHint() {
        this.card.display.setCurrent(this);
        RedirectTask redirectTask = new RedirectTask(this);
        this.hintTimer = new Timer();
        // A RedirectTask built with this canvas runs once after 3000 ms; each call creates a new
        // Timer and replaces hintTimer.
        this.hintTimer.schedule(redirectTask, 3000L);
    }

    protected final void paint(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(0, 0, 0);
        Font font = Font.getDefaultFont();
        graphics.setFont(font);
        if (this.hasPointerMotionEvents()) {
            graphics.drawString("Swipe up", 2, 2, 20);
        } else {
            graphics.drawString("Press UP key", 2, 2, 20);
        }
        // Anchor 20 is TOP | LEFT, and lines are spaced by the font height plus 2 pixels.
        graphics.drawString("to activate ", 2, 2 + font.getHeight() + 2, 20);
        graphics.drawString("keypad", 2, 2 + 2 * (font.getHeight() + 2), 20);
    }

    /**
     * The check runs on every drag event, so the listener may be called more than once while the
     * pointer stays over 50 pixels above the press point.
     */
    protected final void pointerDragged(int x, int y) {
        super.pointerDragged(x, y);
        // An upward swipe of more than 50 pixels activates the keypad
        if (this.pointerY - y > 50) {
            ((CommandListener)this.listener).commandAction(null, this);
        }
    }

    protected final void pointerPressed(int x, int y) {
        super.pointerPressed(x, y);
        this.pointerY = y;
    }

    protected final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        if (this.getGameAction(keyCode) == UP) {
            ((CommandListener)this.listener).commandAction(null, this);
        }
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The "more games" link. Its address is the suite's MIDlet-Info-URL attribute; without one the
 * link is disabled and the menus leave out item 5. State 7 shows the text given to open and the
 * address, a confirm hands the address on through pendingUrl and the right soft key goes back.
 */
final class Platform {
    static boolean enabled;
    static String pendingUrl;
    private static String url;
    private static String message;

    static final void init(MIDlet midlet) {
        url = midlet.getAppProperty("MIDlet-Info-URL");
        // An empty attribute counts as no link, the same as a missing one, so the menus leave out
        // item 5 in both cases.
        enabled = url != null && url.length() > 0;
    }

    static final void open(String text, int mode) {
        // Only the text is kept; draw shows it above the address.
        message = text;
    }

    static final void draw(Graphics g) {
        // The whole 128 by 160 screen is cleared to black before the text is drawn.
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        GameCanvas.font.imageIndex = 0;
        int y = GameCanvas.font.layoutText(g, message, 64, 20, 17);
        GameCanvas.font.imageIndex = 1;
        // The address uses font image 1 and starts 10 pixels below where the message ended.
        GameCanvas.font.layoutText(g, url, 64, y + 10, 17);
        GameCanvas.font.imageIndex = 0;
        GameCanvas.drawSoftKeys(GameCanvas.getString(0, 28), GameCanvas.getString(0, 27));
    }

    // Returns true when the player leaves the screen.
    static final boolean handleKey(int action) {
        // Action 25 stores the address but does not leave; only 26 returns true, and nothing here
        // clears pendingUrl.
        if (action == 25) {
            pendingUrl = url;
        }
        return action == 26;
    }
}

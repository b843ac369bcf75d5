package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

import portinglib.Framework;

/**
 * The more-games link: the JAD property MoreGamesURL, handed to the device. The more-games screen
 * is the last one (its other key ends the MIDlet), so the MIDlet ends after the request.
 */
public final class MoreGames {
    public static void open() {
        final String url = Framework.instance.getAppProperty("MoreGamesURL");
        if (url != null) {
            try {
                Framework.instance.platformRequest(url);
            } catch (ConnectionNotFoundException e) {
            }
        }
        Framework.instance.notifyDestroyed();
    }
}

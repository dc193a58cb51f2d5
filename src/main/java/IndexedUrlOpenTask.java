import javax.microedition.midlet.MIDlet;

final class IndexedUrlOpenTask implements Runnable {

    public final void run() {
        try {
            // Opens the link at the current index, then ends the MIDlet; an out-of-range index is
            // swallowed.
            if (GameCanvas.promoUrls[GameCanvas.promoIndex] != null) {
                ((MIDlet) GloftTR2M.instance).platformRequest(GameCanvas.promoUrls[GameCanvas.promoIndex]);
                ((MIDlet) GloftTR2M.instance).notifyDestroyed();
            }
        } catch (Exception e) {
        }
    }
}

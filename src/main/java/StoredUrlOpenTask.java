import javax.microedition.midlet.MIDlet;

final class StoredUrlOpenTask implements Runnable {

    public final void run() {
        try {
            // Opens the stored support URL, then ends the MIDlet; failures are silently ignored.
            if (GameCanvas.urlSupport != null) {
                ((MIDlet) GloftTR2M.instance).platformRequest(GameCanvas.urlSupport);
                ((MIDlet) GloftTR2M.instance).notifyDestroyed();
            }
        } catch (Exception e) {
        }
    }
}

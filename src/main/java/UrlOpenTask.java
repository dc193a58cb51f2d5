import javax.microedition.midlet.MIDlet;

final class UrlOpenTask implements Runnable {

    public final void run() {
        try {
            // Opens the operator URL, then ends the MIDlet; failures are silently ignored.
            if (GameCanvas.operatorUrl != null) {
                ((MIDlet) GloftTR2M.instance).platformRequest(GameCanvas.operatorUrl);
                ((MIDlet) GloftTR2M.instance).notifyDestroyed();
            }
        } catch (Exception e) {
        }
    }
}

final class UrlOpenTask implements Runnable {

    public final void run() {
        try {
            // Opens the operator URL, then ends the MIDlet; failures are silently ignored.
            if (GameCanvas.operatorUrl != null) {
                GloftTR2M.instance.platformRequest(GameCanvas.operatorUrl);
                GloftTR2M.instance.notifyDestroyed();
            }
        } catch (Exception e) {
        }
    }
}

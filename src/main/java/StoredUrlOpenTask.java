final class StoredUrlOpenTask implements Runnable {

    public final void run() {
        try {
            // Opens the stored support URL, then ends the MIDlet; failures are silently ignored.
            if (GameCanvas.supportUrl != null) {
                GloftTR2M.instance.platformRequest(GameCanvas.supportUrl);
                GloftTR2M.instance.notifyDestroyed();
            }
        } catch (Exception e) {
        }
    }
}

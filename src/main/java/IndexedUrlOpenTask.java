final class IndexedUrlOpenTask implements Runnable {

    public final void run() {
        try {
            // Opens the link at the current index, then ends the MIDlet; an out-of-range index is
            // swallowed.
            if (GameCanvas.promoUrls[GameCanvas.promoIndex] != null) {
                GloftTR2M.instance.platformRequest(GameCanvas.promoUrls[GameCanvas.promoIndex]);
                GloftTR2M.instance.notifyDestroyed();
            }
        } catch (Exception e) {
        }
    }
}

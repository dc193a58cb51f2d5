/**
 * Passes Game.url to Game.midlet.platformRequest, waits 200 ms, and swallows any exception.
 */
final class UrlLauncher implements Runnable {
	public final void run() {
        try {
        	Game.midlet.platformRequest(Game.url);
            Thread.sleep(200L);
        } catch (Exception ex) {
        }
    }
}

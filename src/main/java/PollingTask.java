/**
 * Calls a.p() roughly once per second for as long as a.m_3 stays true.
 */
final class PollingTask implements Runnable {
	@Override
	public void run() {
		while(a.m_3) {
			a.p();
			try {
				Thread.sleep(1000L);
			}
			catch (Exception ef) {
			}
		}
	}
}

/**
 * Waits ten seconds at lowest priority, then sets the window title to the stored message, even if
 * interrupted.
 */
public class MessageThread extends Thread {

	AppWindow aw;

	String msg;

	public void run() {
		try {
			Thread.sleep(10000);
		} catch (InterruptedException ignore) {
		} finally {
			// Titel wiederherstellen
			aw.setTitle(msg);
		}
	}

	public MessageThread(AppWindow aw, String msg) {
		this.aw = aw;
		this.msg = msg;
		setPriority(Thread.MIN_PRIORITY);
		// The constructor starts the thread, so creating the object is enough.
		start();
	}
}

/*
 * Ends the JVM. A forced shutdown halts at once without running shutdown hooks, while the normal
 * path calls System.exit(0), which runs them.
 */
package calrarix.keyreplicator.workers;

public class ShutdownWorker extends AbstractWorker {

	private boolean forced;

	public ShutdownWorker(boolean forced) {
		// The empty channel makes the base constructor skip status creation.
		super("", "Shutdown");
		this.forced = forced;
	}

	public void execute() throws Exception {
		if (this.forced) {
			Runtime.getRuntime().halt(0);
		} else {
			System.exit(0);
		}

	}

}

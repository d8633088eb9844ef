package calrarix.keyreplicator.core;

/**
 * Handler for uncaught exceptions. It writes the error to the log and
 * terminates KeyReplicator.
 *
 */
public class LoggedUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        // Log the error and exit; without a server log (a command-line job) print it
        //
        if (Replicator.getServerLog() == null) {
            e.printStackTrace();
        } else {
            Replicator.getServerLog().error("Uncaught exception. Terminating KeyReplicator.", e);
        }
        Runtime.getRuntime().halt(1);
    }
}

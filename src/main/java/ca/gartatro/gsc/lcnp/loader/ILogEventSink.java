package ca.gartatro.gsc.lcnp.loader;

/**
 * Receives what a loader reports: errors, notices and one report per item processed.
 */
public interface ILogEventSink {
	public void logError(Class origin, Exception ex);

	public void logError(Class origin, String message);

	public void notify(Class origin, String message);

	public void report(String message, String reportCode, String etype, String name);
}

/*
 * Host services for the mediator: message and exception logging, Cocoon source resolution, sitemap
 * parameters and the stream that receives the response body.
 */
package ca.gartatro.gsc.lcnp.wmsmediation;

import java.io.OutputStream;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.SourceResolver;

public interface IContext {
	public void logMessage(String message);

	public void logException(Exception ex);

	public SourceResolver getResolver();

	public Parameters getParameters();

	public OutputStream getOutputStream();
}

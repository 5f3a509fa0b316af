/*
 * Gives mapper code a logger, a source resolver and a DOM parser; Pipeline uses the logger and
 * parser.
 */
package ca.gartatro.gsc.lcnp.mapper;

import org.apache.avalon.framework.logger.Logger;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.excalibur.xml.dom.DOMParser;

public interface IContext {
	Logger getComponentLogger();
	SourceResolver getResolver();
	DOMParser getParser();
}

/*
 * An input module that resolves every attribute to null and also serves as an ILogEventSink whose
 * report, error and notify callbacks discard whatever they receive.
 */
package org.apache.cocoon.components.modules.input;

import ca.gartatro.gsc.lcnp.loader.ILogEventSink;

import java.util.Map;

import org.apache.avalon.framework.configuration.Configuration;

public class WmsQueryRewriter extends AbstractInputModule implements ILogEventSink{

    /**
     * Answers nothing for every attribute; AbstractInputModule's own getAttribute and
     * getAttributeValues only call each other.
     */
    public Object getAttribute(String name, Configuration modeConf, Map objectModel) {
        return null;
    }

    /**
     * Accepts the report's text, code and file names and records none of them, as the three
     * callbacks below do with their arguments.
     */
    public void report(String text, String reportCode, String destLogFile, String sourceFile) {
        

    }

    public void logError(Class sourceClass, Exception ex) {
        

    }

    public void logError(Class sourceClass, String message) {
                

    }

    public void notify(Class sourceClass, String message) {
        

    }

}

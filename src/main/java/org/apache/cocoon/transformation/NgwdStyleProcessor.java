/*
 * An IContext for the NGWD serializer that answers with fixed values while exposing the live
 * content and lexical handlers. It reports no configuration, no filter text and no parameter
 * values, the "gml" prefix, and false for every declared-namespace and strict query. Both
 * extraction hooks decline every element. It still takes the datasource selector in service and
 * releases it in dispose. No connection is ever assigned, so getConnection returns the null field.
 */
package org.apache.cocoon.transformation;

import ca.gartatro.gsc.lcnp.serializer.Configuration;
import ca.gartatro.gsc.lcnp.serializer.IContext;

import java.sql.Connection;

import org.apache.avalon.excalibur.datasource.DataSourceComponent;
import org.apache.avalon.framework.activity.Disposable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.ServiceSelector;
import org.apache.avalon.framework.service.Serviceable;
import org.deegree.framework.xml.DOMPrinter;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

public class NgwdStyleProcessor extends AbstractExtractionTransformer implements
		Disposable, Serviceable, IContext {

	public Configuration getConfiguration() {
		return null;
	}

	public String getFilterText() {
		return null;
	}

	private static String USE_CONNECTION = "use-connection";
	private static String CAT_NS = "urn:x-ngwd:cat";
	private static String OGC_NS = "http://www.opengis.net/ogc";
	private static String GML_NS = "http://www.opengis.net/gml";

	protected boolean cat_is_declared = false;
	protected boolean gml_is_declared = false;
	protected String filterText = null;
	protected String cat_prefix = "cat";
	protected String gml_prefix = "gml";
	protected ServiceSelector datasources;
	protected String connName;
	protected Connection conn;
	protected ServiceManager manager;
	protected String format = "gml";
	protected boolean isStrict = false;

	/**
	 * Releases the selector obtained in service, if there was one, and forgets it so a repeated
	 * call does nothing.
	 */
	public void dispose() {
		if (this.datasources != null)
			manager.release(this.datasources);
		datasources = null;
	}

	public String getCatPrefix() {
		return cat_prefix;
	}

	public Connection getConnection() {
		return conn;
	}

	public ContentHandler getContentHandler() {
		return this.contentHandler;
	}

	/**
	 * Returns the literal "gml", not the gml_prefix field.
	 */
	public String getGmlPrefix() {
		return "gml";
	}

	public LexicalHandler getLexicalHandler() {
		return this.lexicalHandler;
	}

	public String getParameterValue(String param) {
		return null;
	}

	public boolean isCatalogDeclared() {
		return false;
	}

	public boolean isGmlDeclared() {
		return false;
	}

	public boolean isStrict() {
		return false;
	}

	/**
	 * Messages are dropped without being logged.
	 */
	public void Log(String message) {

	}

	/**
	 * The selector is looked up here and released in dispose.
	 */
	public void service(ServiceManager manager) throws ServiceException {
		this.manager = manager;
		try {
			this.datasources = (ServiceSelector) manager
					.lookup(DataSourceComponent.ROLE + "Selector");
		} catch (ServiceException e) {
			getLogger().error("Datasource component selector is not available !", e);
		}
	}

	/**
	 * Answering false here and in startExtracting declines every element, so these hooks collect
	 * no subtree.
	 */
	@Override
	boolean endExtracting(String uri, String loc, String raw) {
		return false;
	}

	@Override
	void handleExtractedDocument(Document doc) {
		// Stores the root as UTF-8 text in filterText, while getFilterText answers null regardless
		// of that field.
		filterText = DOMPrinter.nodeToString(doc.getDocumentElement(), "utf-8");
	}

	@Override
	boolean startExtracting(String uri, String loc, String raw, Attributes a) {
		return false;
	}

}

/*
 * A transformer that catches each cat:Request element and turns it into catalog queries. It reads
 * the request's attributes, plus each cat:Query's typeName and first ogc:Filter, into an array of
 * QueryJob. It then opens a JDBC connection from the datasource named by the use-connection
 * parameter and runs the jobs through NgwdSerializer. The serializer calls back through the
 * IContext getters for the connection, configuration, namespace prefixes, SAX handlers and request
 * settings. service obtains the datasource selector, setup loads the optional configuration
 * document, and startPrefixMapping records prefixes as events pass. handleExtractedDocument opens
 * and closes the connection around each query, recycle resets the per-request namespace state, and
 * dispose releases the selector.
 */
package org.apache.cocoon.transformation;

import ca.gartatro.gsc.lcnp.serializer.Configuration;
import ca.gartatro.gsc.lcnp.serializer.IContext;
import ca.gartatro.gsc.lcnp.serializer.NgwdSerializer;
import ca.gartatro.gsc.lcnp.serializer.QueryJob;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.avalon.excalibur.datasource.DataSourceComponent;
import org.apache.avalon.framework.activity.Disposable;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.ServiceSelector;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.excalibur.source.Source;
import org.apache.excalibur.xml.dom.DOMParser;
import org.deegree.framework.xml.DOMPrinter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public class NgwdCatalogQueryTransformer extends AbstractExtractionTransformer
    implements Disposable, Serviceable, IContext {
	
	/**
	 * Built in setup from the document named by the configuration parameter; null when that
	 * parameter is absent or the document fails to load.
	 */
	private Configuration conf = null;
	
	public Configuration getConfiguration() {
		return this.conf;
	}
	
	public String getCatPrefix() {
		return cat_prefix;
	}
	public Connection getConnection() {
		return conn;
	}
	public String getGmlPrefix() {
		return gml_prefix;
	}
	public boolean isCatalogDeclared() {
		return cat_is_declared;
	}
	public boolean isGmlDeclared() {
		return gml_is_declared;
	}
	
    /**
     * Sitemap parameter naming the datasource to query; without it open returns null and no query
     * runs.
     */
    private static String USE_CONNECTION = "use-connection";
    private static String CONFIGURATION = "configuration";
    private static String CAT_NS = "urn:x-ngwd:cat";
    private static String OGC_NS = "http://www.opengis.net/ogc";
    private static String GML_NS = "http://www.opengis.net/gml";
	
	protected ServiceSelector datasources;
	protected String connName;
	protected Connection conn;
	protected ServiceManager manager;
	/**
	 * These request settings are replaced from the attributes of each extracted cat:Request, each
	 * falling back to the default it starts with. They are read back through getParameterValue and
	 * isStrict.
	 */
	protected String format = "gml";
	protected String includeOuterRef = "false";
	protected String filterText;
	protected boolean isStrict = false;
	protected String language = "en";

	public boolean isStrict() {
		return isStrict;
	}
	
    /**
     * If the selector is unavailable it stays null, and open later throws SQLException, which
     * handleExtractedDocument catches and logs.
     */
    public void service(ServiceManager manager) throws ServiceException {
        this.manager = manager;
        try {
            this.datasources =
                (ServiceSelector) manager.lookup(DataSourceComponent.ROLE + "Selector");
        } catch (ServiceException e) {
            getLogger().error("Datasource component selector is not available !", e);
        }
    }
 
    protected boolean cat_is_declared = false;
    protected boolean gml_is_declared = false;
	protected String cat_prefix = "cat";
	protected String gml_prefix = "gml";
	protected Parameters params;
	protected SourceResolver resolver;
	
	/**
	 * The last prefix declared for each namespace wins; the declared flags stay true once set and
	 * are reset when the instance is recycled.
	 */
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		if (uri.equals(CAT_NS)) {
			cat_prefix = prefix;
			cat_is_declared = true;
		}
		if (uri.equals(GML_NS)) {
			gml_prefix = prefix;
			gml_is_declared = true;
		}
		super.startPrefixMapping(prefix, uri);
	}
	
	/**
	 * Reads the path from the params field, which setup assigns before calling here; the argument
	 * is not consulted. Any failure to resolve, parse or build is logged through Log and leaves
	 * conf null, and the source is released either way.
	 */
	private Configuration getConfiguration(Parameters param) {
		String configPath = this.params.getParameter(CONFIGURATION,null);
		if (configPath != null) {
			try {
				this.conf = null;
				Source inputSource = resolver.resolveURI(configPath);
				try {
					Document doc = this.parseDocument(inputSource);
					this.conf = new Configuration(doc, this);
				}
				finally {
					resolver.release(inputSource);
				}
			}
			catch(Exception ex) {
				this.Log("Error in getting configuration:" + ex.getMessage());
			}
			return this.conf;
		}
		return null;
	}
	
	/**
	 * The parser is always released in finally and the stream closed; on failure the message is
	 * logged and null is returned.
	 */
	protected Document parseDocument(Source inputSource) {
		DOMParser parser = null;
        Document doc = null;
		try (InputStream in = inputSource.getInputStream()) {
			parser = (DOMParser) manager.lookup(DOMParser.ROLE);
			InputSource is = new InputSource(in);
			doc = parser.parseDocument(is);
			return doc;
		}
		catch(Exception ex) {			
			this.Log("parse document : " + ex.getMessage());
		}
		finally {
			if (parser != null)
				this.manager.release(parser);
		}
		return doc;
	}
	
	/**
	 * For use-connection "main" this gives "ds:main"; with no such parameter it gives the empty
	 * string.
	 */
	private String getConnectionName(Parameters params) {
        String datasourceName = params.getParameter(USE_CONNECTION, null);
        if (datasourceName != null) {
			return "ds:" + datasourceName;
		}
		else
			return "";
		
    }
    
    /**
     * Returns null both when no datasource is named and when selecting it or getting its
     * connection fails. It throws only when a name is given but no selector was obtained.
     */
    private Connection open(Parameters params) throws SQLException {
        String datasourceName = params.getParameter(USE_CONNECTION, null);
        if (datasourceName != null) {
            if (datasources == null) {
                throw new SQLException("Unable to get connection from datasource '"
                                       + datasourceName + "': "
                				       + "No datasources configured in cocoon.xconf.");
            }
            DataSourceComponent datasource = null;
            try {
                datasource = (DataSourceComponent) datasources.select(datasourceName);
                return datasource.getConnection();
            } catch (Exception ex) {
			    getLogger().error("Could not find a datasource for " + datasourceName, ex);
			    return null;
            }
        }
        else {
        	return null;
        }
	}
    
    public void setup(SourceResolver resolver, Map objectModel, String src, Parameters parameters)
	throws ProcessingException, SAXException, IOException {
		// The base setup runs first; the resolver and parameters are stored after it because
		// getConfiguration reads both.
		super.setup(resolver, objectModel, src, parameters);
		this.resolver = resolver;

		getLogger().debug("setup");
		this.params = parameters;
		try {
			connName = getConnectionName(parameters);
			this.conf = getConfiguration(parameters);
		}
		catch(Exception e) {
			
		}
		
    }
    
    /**
     * Closes any connection still open before the instance is reused; handleExtractedDocument
     * normally has already closed it and set it to null. The namespaces declared by the last
     * request are forgotten.
     */
    public void recycle() {
        try {
			if (this.conn != null)
				this.conn.close();
        } catch (Exception ex) {
            getLogger().error("Could not close connection", ex);
        }
		cat_is_declared = false;
		gml_is_declared = false;
		cat_prefix = "cat";
		gml_prefix = "gml";
		super.recycle();
	}
 
	public void dispose() {
		if (this.datasources != null) {
			manager.release( this.datasources );
		}

		datasources = null;
    }

	private void stream(String public_cat) throws ServiceException, SAXException, IOException {
		
	}

    /**
     * Runs once per extracted cat:Request; a null document is ignored.
     */
    void handleExtractedDocument(Document doc) {
		if (doc != null) {
			// Only the first cat:Request is read; without a language attribute the language is
			// "en".
			NodeList request = doc.getElementsByTagNameNS(CAT_NS,"Request");
			// The whole request is kept as UTF-8 text and handed to the serializer through
			// getFilterText.
			this.filterText = this.getXmlFromDom(doc.getDocumentElement());	
			// item(0) is the extracted root itself, since extraction begins on cat:Request and a
			// document-wide search includes the document element.
			Node languageNode = request.item(0).getAttributes().getNamedItem("language");
			this.language = languageNode != null ? languageNode.getNodeValue() : "en";
			int maxFeature = getMaxFeature(request);
			int maxDepth = getMaxDepth(request);
			// typeSelection is lowercased, so "Strict" and "STRICT" also select strict typing;
			// without the attribute the value is "polymorphic" and isStrict is false.
			this.isStrict = getTypeSelection(request).equals("strict");
			format = getFormat(request);
			includeOuterRef = getIncludeOuterRef(request);
			// Collects every cat:Query in document order, nested ones included. Each must carry
			// typeName: a missing one makes getNamedItem return null, and the loop throws before
			// any connection opens.
			NodeList query = doc.getElementsByTagNameNS(CAT_NS,"Query");
			QueryJob[] jobs = new QueryJob[query.getLength()];
			for(int n=0;n<query.getLength();n++) {
				QueryJob j = new QueryJob();
				j.typeName = query.item(n).getAttributes().getNamedItem("typeName").getNodeValue();
				NodeList filter_nodes = ((Element)query.item(n)).getElementsByTagNameNS(OGC_NS,"Filter");
				// Only the first ogc:Filter inside a query is used; a query without one gets a
				// null filter.
				j.filter = filter_nodes.getLength() > 0 ? (Element)filter_nodes.item(0) : null;
				jobs[n] = j;
			}	
			try {
				// The connection lives in a field so the serializer reaches it through
				// getConnection; on the early return the finally block still runs.
				this.conn = open(params);
				if (this.conn == null) {
					getLogger().error("Could not get a connection");
					return;
				}

				NgwdSerializer ser = new NgwdSerializer(this, this.language);
				ser.processQuery(jobs, maxFeature,maxDepth,0);
			}
			catch(Exception ex) {
				getLogger().error("*** Exception:" + ex.getMessage(), ex);
			}
			finally {
				try {
					if (this.conn != null)
						this.conn.close();
				}
				catch(Exception ex) {
					getLogger().error("Could not close the connection",ex);
				}
				// Cleared so that recycle does not close the same connection a second time.
				this.conn = null;
			}			
		}
    }

	private String getTypeSelection(NodeList nl) {
		Node typeSelectionNode = nl.item(0).getAttributes().getNamedItem("typeSelection");
		if (typeSelectionNode != null)
			return typeSelectionNode.getNodeValue().toLowerCase();
		else
			return "polymorphic";		
	}

	/**
	 * Defaults to 50. A non-numeric maxFeatures throws NumberFormatException, which is not caught
	 * here and leaves handleExtractedDocument before any query runs.
	 */
	private int getMaxFeature(NodeList nl) {
		Node maxFeatureNode = nl.item(0).getAttributes().getNamedItem("maxFeatures");
		if (maxFeatureNode != null) 
			return Integer.parseInt(maxFeatureNode.getNodeValue());
		else
			return 50;
	}
	
	private String getFormat(NodeList nl) {
		Node formatNode = nl.item(0).getAttributes().getNamedItem("format");
		if (formatNode != null)
			return formatNode.getNodeValue();
		else
			return "gml";
	}
	
	private String getIncludeOuterRef(NodeList nl) {
		Node  outRefNode = nl.item(0).getAttributes().getNamedItem("includeOuterRef");
		if (outRefNode != null)
			return outRefNode.getNodeValue();
		else
			return "false";
	}
	
	/**
	 * Three cases: an absent attribute gives 3, a number gives itself, and unparsable text such as
	 * "abc" gives 10.
	 */
	private int getMaxDepth(NodeList nl) {
		Node maxDepthNode = nl.item(0).getAttributes().getNamedItem("traverseXlinkDepth");
		if (maxDepthNode != null) {
			try {
				return Integer.parseInt(maxDepthNode.getNodeValue());
			} catch (Exception ex) {
				return 10;
			}
		}
		else {
			return 3;
		}
	}

    /**
     * Extraction opens and closes on the same cat:Request element.
     */
    boolean startExtracting(String uri, String loc, String raw, Attributes a) {
		return uri.equals(CAT_NS) && loc.equals("Request");
    }

	boolean endExtracting(String uri, String loc, String raw) {
		return uri.equals(CAT_NS) && loc.equals("Request");
	}
	
	/**
	 * Serializes an element as indented text with the platform's default transformer, logging any
	 * failure and returning "" in that case.
	 */
	private String WriteXml(Element e){
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StreamResult result = new StreamResult(new StringWriter());
			DOMSource source = new DOMSource(e);
			transformer.transform(source, result);
			return result.getWriter().toString();
		}
		catch(Exception ex) {
			this.getLogger().error("Write XML exception " + ex.getMessage());
			return "";
		}
	}
	
	public ContentHandler getContentHandler() {
		return super.contentHandler;
	}
	
	public LexicalHandler getLexicalHandler() {
		return super.lexicalHandler;
	}
	
	public void Log(String message)
	{ this.getLogger().debug("Context debug:" + message); }
	
	/**
	 * Matching ignores case, so "LANG" or "Lang" return the request language; any other name gives
	 * null.
	 */
	public String getParameterValue(String param) {
		if(param.toLowerCase().equals("format"))
			return this.format;
		else if (param.toLowerCase().equals("includeouterref"))
			return this.includeOuterRef;
		else if(param.toLowerCase().equals("lang"))
			return this.language;
		else
			return null;
	}
	
	public String getFilterText() {
		return this.filterText;
	}
	
	protected String getXmlFromDom(Element e) {
		return DOMPrinter.nodeToString(e, "utf-8");		
	}
}

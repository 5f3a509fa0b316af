/*
 * Command-line check that connects to a local PostgreSQL database, parses an XML file into a DOM,
 * and feeds its root element to a ResourceProcessor that reports to the console.
 */
package ca.gartatro.gsc.lcnp.serializer;

import ca.gartatro.gsc.lcnp.loader.ResourceProcessor;

import java.sql.Connection;
import java.sql.DriverManager;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class TestLib {
	
	
	
	public static void main(String[] args)
	{
		
		try {
		Class.forName("org.postgresql.Driver");
		
		
		String url = args.length > 1 ? args[1] : "jdbc:postgresql://localhost/ngwd?user=ngwd&password=YOUR_PASSWORD";
		Connection conn = DriverManager.getConnection(url);
		
		// Namespace awareness is on, while external general and parameter entities, XInclude and
		// entity-reference expansion are all turned off, so the parser is not asked to load
		// outside content.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance ();
		   factory.setNamespaceAware (true);
		   factory.setIgnoringElementContentWhitespace (false);
		   // do not resolve external entities
		   factory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
		   factory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
		   factory.setXIncludeAware (false);
		   factory.setExpandEntityReferences (false);

		   DocumentBuilder parser;
		   parser = factory.newDocumentBuilder ();

		   Document doc = parser.parse (args.length > 0 ? args[0] : "c:\\temp\\proc_litho.xml");
		
		ResourceProcessor rp = new ResourceProcessor(conn,new ConsoleSink());
	
		rp.process( doc.getDocumentElement()  );
		
		}
		catch (Exception ex)
		{
			// Any failure prints only the exception message.
			System.out.println(ex.getMessage());
		}
	}
}

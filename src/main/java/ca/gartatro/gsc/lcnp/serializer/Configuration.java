/*
 * Holds text substitutions read from an XML configuration document. The constructor walks each key
 * element below the root and stores its name attribute against its text. The resulting table is
 * handed out live, and literal values are rewritten with it elsewhere. loadDocument is the static
 * helper that parses a file into the Document the constructor expects.
 */
package ca.gartatro.gsc.lcnp.serializer;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Configuration
{

  private IContext ctx;
  private Document configDocument;
  
  private Hashtable<String, String> substitutions = new Hashtable<String, String> ( );
  
  public Configuration ( Document doc, IContext ctx )
  {
    this.configDocument = doc;
    this.ctx = ctx;
    try
    {
    // Any failure while reading is logged and swallowed, so the object is still built with
    // whatever keys were stored before the failure.
    loadSubstitutions ( );
    } catch (Exception ex ) 
    {
      ctx.Log ( "problem reading xml");
    }
  }
  
  @SuppressWarnings("unchecked")
  private void loadSubstitutions ( )
  {
    // getElementsByTagName matches key elements at any depth below the root, in document order; a
    // repeated name keeps the value of the last one.
    NodeList nl = configDocument.getDocumentElement().getElementsByTagName ( "key" );
    for ( int n = 0; n < nl.getLength ( ); n++ )
    {
      Element el = (Element) nl.item ( n );
      String keyName = el.getAttribute ( "name" );
      String keyValue= el.getTextContent();
      ctx.Log ( keyName + ":" + keyValue );
      substitutions.put( keyName, keyValue );
    }
  }
  
  @SuppressWarnings("unchecked")
  public String getConfigStatus ( )
  {
    StringBuffer buf = new StringBuffer ( );
    buf.append (  "Current configuration:\n");
    buf.append ( "Substitutions:");
    // Pairs come out in the table's enumeration order, not file order, and the first pair follows
    // "Substitutions:" on the same line.
    Enumeration e = substitutions.keys ( );
    while ( e.hasMoreElements ( ) )
    {
      String k = (String) e.nextElement ( );
      String value = substitutions.get ( k );
      buf.append ( k  ) ;
      buf.append ( ":") ;
      buf.append ( value ) ;
      buf.append ( "\n") ;      
    }
    return buf.toString ( );
  }
  public Hashtable<String, String> getSubstitutionList ( )
  {
    // Returns the field itself, so changes made through it are seen by later lookups.
    return substitutions;
  }
  
  public static Document loadDocument ( String path )
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setIgnoringElementContentWhitespace( false );

    try
    {
      // do not resolve external entities or DTDs
      factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
      factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
      factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
      DocumentBuilder parser = factory.newDocumentBuilder();
      // Any setup or parse failure prints its message and yields null instead of throwing.
      return parser.parse( path );
    }
    catch(Exception ex)
    {
      System.out.println ( ex.getMessage ( ));
      return null;
    }
    
  }
}

/*
 * Writes a catalog result as nested cat: elements through the context's SAX handler, handing each
 * entity's body to the object description registered for its type. serializeProperty decides for
 * each property among three outputs: inline the target, point back to an entity already written
 * with inner_ref, or emit an outer_ref URN once past the depth limit. startEntity records every
 * opened id in the alreadyUsed set that drives that choice. Outer-referenced targets are collected
 * for serializeOuterRef when includeOuterRef is true. Literals pass through the configuration's
 * substitutions, and geometries go through GMLSerializer followed by a gml:boundedBy envelope.
 */
package ca.gartatro.gsc.lcnp.serializer;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

import org.deegree.model.spatialschema.Envelope;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

public class NgwdCatalogDocument
{


  protected AttributesImpl nullAttributes = new AttributesImpl();
  protected NgwdTypeCatalog catalog;
  protected int maxLevel = 5;
  protected int maxEntity = 10000;
  public static String CAT_NS = "urn:x-ngwd:cat";
  public static String GML_NS = "http://www.opengis.net/gml";


  protected ContentHandler content;
  protected LexicalHandler lex;
  /**
   * Ids opened by startEntity; it may be a set supplied by the caller through usageList, which
   * then sees every id added here.
   */
  protected HashSet alreadyUsed = null;
  /**
   * Ids of top-level items: such an item is written in full only when met at level 0, and anywhere
   * deeper it becomes an inner_ref.
   */
  protected HashSet rootItems = null;
  protected IContext ctx;

  NgwdCatalogDocument ( NgwdTypeCatalog cat, int maxLevel, int maxEntity, IContext ctx, HashSet usageList, HashSet rootItems )
  {
    this.ctx = ctx;
    this.catalog = cat;
    this.maxLevel = maxLevel;
    this.maxEntity = maxEntity;
    this.content = ctx.getContentHandler ( );
    this.lex = ctx.getLexicalHandler  ( );
    ctx.Log ( "Checking if outerRef is true");
    // The parameter is compared case-insensitively, so "TRUE" or "True" also enable
    // outer-reference collection.
    this.generateOuterRef = ctx.getParameterValue("includeOuterRef").toLowerCase().equals ( "true" );
    if ( usageList == null )
    {
      alreadyUsed = new HashSet ( );
    }
    else
      alreadyUsed = usageList;
    this.rootItems = rootItems;
  }
  
  private boolean generateOuterRef = false;
  
  private HashSet<Integer> outerRefs = new HashSet<Integer> ( );
  
  public void serializeOuterRef ( )
  { 
    if ( generateOuterRef )
    {
      OuterRefSerialiser os = new OuterRefSerialiser ( ctx, outerRefs );
      os.serialise(content);
    }
  }
  
  protected String getUrn ( int propTarget )
  {
    return catalog.getUrn ( propTarget );
  }
  /**
   * This constructor leaves maxLevel at 5 and maxEntity at 10000 from the field initializers.
   */
  NgwdCatalogDocument ( NgwdTypeCatalog cat, IContext ctx, HashSet usageList, HashSet rootItems )
  {
    this.ctx = ctx;
    this.catalog = cat;
    this.content = ctx.getContentHandler ( );
    this.lex = ctx.getLexicalHandler ( );
    if ( usageList == null )
    {
      alreadyUsed = new HashSet ( );
    }
    else
      alreadyUsed = usageList;
    this.rootItems = rootItems;
    ctx.Log ( "Checking if outerRef is true");
    this.generateOuterRef = ctx.getParameterValue("includeOuterRef").toLowerCase().equals ( "true" );
  }

  /**
   * Writes the message as an XML comment through the lexical handler; failures are ignored.
   */
  public void log ( String message, Throwable e )
  {
    try
    {
      lex.comment ( message.toCharArray ( ), 0, message.length ( ) );
    }
    catch ( Exception e1 )
    {
      ;
    }
  }

  @SuppressWarnings("unchecked")
  public void serializeProperty ( String propName, int propTarget, int propType, int parentLevel ) throws SAXException
  {
    boolean rootElem = rootItems.contains ( propTarget ) && (parentLevel > 0);

    // An inner_ref such as "#cat.42" points at the element startEntity gave the id "cat.42", so an
    // entity is written in full once and later mentions get this empty element.
    if ( alreadyUsed.contains ( propTarget ) || rootElem )
    {
      AttributesImpl atts = new AttributesImpl();

      atts.addAttribute ( "", "inner_ref", "inner_ref", "", "#cat." + propTarget );
      content.startElement ( CAT_NS, propName, "cat:" + propName, atts );
      content.endElement ( CAT_NS, propName, "cat:" + propName );
    }
    else
    if ( parentLevel >= maxLevel )
    {
      // With maxLevel 5, a property met at parentLevel 5 gets an empty element whose outer_ref is
      // the target's URN, while one at parentLevel 4 is inlined with its entity at level 5.
      AttributesImpl atts = new AttributesImpl ( );
      String targetUrn = getUrn ( propTarget );
      atts.addAttribute ( "", "outer_ref", "outer_ref", "", targetUrn );
      content.startElement ( CAT_NS, propName, "cat:" + propName, atts );
      content.endElement ( CAT_NS, propName, "cat:" + propName );
      addOutRef ( propTarget );
    }
    else
    {

      content.startElement ( CAT_NS, propName, "cat:" + propName, nullAttributes );
      // The child entity is written one level deeper, and its own properties are checked again
      // against alreadyUsed and maxLevel, which bounds the recursion.
      serializeEntity ( propTarget, propType, parentLevel + 1 );
      content.endElement ( CAT_NS, propName, "cat:" + propName );
    }
  }
  
  @SuppressWarnings("unchecked")
  protected void addOutRef ( int target )
  {
    ctx.Log ( "adding " + target );
    // Targets are collected only when outer references are enabled, and the set keeps each target
    // id once.
    if ( this.generateOuterRef )
    this.outerRefs.add ( target );
  
}

  public void serializeEntity ( int entityId, int entityType, int level )
  {
    // An entity type with no registered description produces no output, leaving the surrounding
    // property element empty.
    NgwdObjectDescription n = catalog.getObjectDescription ( entityType );
    if ( n != null )
    {
      n.GenerateDocument ( this, entityId, level );
    }
  }

  
  @SuppressWarnings("unchecked")
  public void startEntity ( String name, int id )
  {
    try
    {
      AttributesImpl atts = new AttributesImpl ( );
      atts.addAttribute ( "", "id", "id", "", "cat." + id );
      content.startElement ( CAT_NS, name, "cat:" + name, atts );
      // The id is recorded as the element opens, so a property that loops back to this entity
      // while it is still being written becomes an inner_ref instead of recursing.
      alreadyUsed.add ( id );
    }
    catch ( Exception ex )
    {
      System.out.println ( ex.getMessage ( ) );
    }
  }

  public void endEntity ( String name )
  {
    try
    {
      content.endElement ( CAT_NS, name, "cat:" + name );
    }
    catch ( Exception e )
    {
    }
  }

  @SuppressWarnings("unchecked")
  protected String alterLiteral ( String value )
  {
    // The value comes back unchanged when there is no configuration, no substitution or a null
    // value.
    if ( ctx.getConfiguration ( ) == null ) return value;
    if ( ctx.getConfiguration().getSubstitutionList().isEmpty ( ) ) return value;
    if ( value == null ) return value;
    Hashtable < String, String > subList = ctx.getConfiguration().getSubstitutionList();
    
    Enumeration e = subList.keys();
    while ( e.hasMoreElements ( ) )
    {
      String matchKey = (String) e.nextElement ( );
      String newValue = subList.get ( matchKey );
      // replaceAll reads each key as a regular expression and its value as a replacement string in
      // which $ and backslash are special; keys apply in the table's enumeration order, each to
      // the previous result.
      value = value.replaceAll ( matchKey, newValue );
    }
    return value;
  }
  
  public void serializeLiteral ( String name, String value )
  {
    String alteredLiteral = alterLiteral ( value );
    try
    {
      content.startElement ( CAT_NS, name, "cat:" + name, nullAttributes );
      // A null value still produces an empty element.
      if ( alteredLiteral != null )
      content.characters ( alteredLiteral.toCharArray(), 0, alteredLiteral.length() );
      content.endElement ( CAT_NS, name, "cat:" + name );
    }
    catch ( Exception ex )
    {
      ctx.Log ( "error writing literal " + ex.getMessage ( ) );
    }
  }


  public void serializeLiteral ( String name, String [] values )
  {
    for ( String s : values )
    {
      // Each value becomes its own element with the same name, so two values give two sibling
      // elements.
      serializeLiteral ( name, s );
    }
  }

  public void serializeGeometry ( String propName, String geom, String id )
  {
        
    try
    {      
      content.startElement ( CAT_NS, propName, "cat:" + propName, nullAttributes );
      Envelope ev = GMLSerializer.serialize ( geom, id, ctx );
      content.endElement ( CAT_NS, propName, "cat:" + propName );
      // The envelope is written after the property closes, as a sibling gml:boundedBy; it is
      // skipped only when the WKT could not be parsed, so a geometry that fell back to gml:Null
      // can still get a bounding box.
      if ( ev != null )
      {
        String lowerCorner = ev.getMin().getX() + " " + ev.getMin().getY();
        String upperCorner = ev.getMax().getX() + " " + ev.getMax().getY();
      
        content.startElement ( GML_NS, "boundedBy", "gml:boundedBy", nullAttributes );
        content.startElement ( GML_NS, "Envelope", "gml:Envelope", nullAttributes);
        content.startElement ( GML_NS, "lowerCorner", "gml:lowerCorner", nullAttributes );
        content.characters ( lowerCorner.toCharArray(), 0, lowerCorner.length() );
        content.endElement(GML_NS, "lowerCorner", "gml:lowerCorner");
        content.startElement ( GML_NS, "upperCorner", "gml:upperCorner", nullAttributes );
        content.characters ( upperCorner.toCharArray(), 0, upperCorner.length() );
        content.endElement (  GML_NS,"upperCorner", "gml:upperCorner");
        content.endElement ( GML_NS, "Envelope", "gml:Envelope" );
        content.endElement ( GML_NS, "boundedBy", "gml:boundedBy" );
      }
    }
    catch ( Exception ex )
    {
      ctx.Log ( "erreur serialization "  + ex.getMessage());
      
    }
  }
  

  public void startDocument ( )
  {
    try
    {
      // The CatalogResult root must be opened before any entity and closed by endDocument after
      // the last one; handler errors in either are ignored.
      content.startElement ( CAT_NS, "CatalogResult", "cat:CatalogResult", nullAttributes );
    }
    catch ( Exception e )
    {
    }
  }

  public void endDocument ( )
  {
    try
    {
      content.endElement ( CAT_NS, "CatalogResult", "cat:CatalogResult" );
    }
    catch ( Exception e )
    {
    }
  }

  public boolean isGenerateOuterRef ( )
  {
    return generateOuterRef;
  }

  public void setGenerateOuterRef ( boolean generateOuterRef )
  {
    this.generateOuterRef = generateOuterRef;
  }  
  
 
}

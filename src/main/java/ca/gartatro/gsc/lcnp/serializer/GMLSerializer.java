/*
 * Turns a WKT geometry string into GML SAX events and returns the geometry's envelope. The output
 * is a Point, LineString, Polygon or MultiPolygon, or else gml:Null. The entry method parses the
 * text and picks a typed overload by runtime class. It routes that overload through a proxy
 * IContext whose content handler is a SaxBuffer, then replays the buffer to the real handler once.
 * Each typed overload takes its handler and gml prefix from the context it is given, so it writes
 * to either the buffer or a handler directly. Coordinates are written as x y pairs with
 * srsDimension 2 and srsName EPSG:4326.
 */
package ca.gartatro.gsc.lcnp.serializer;

import org.deegree.model.spatialschema.Curve;
import org.deegree.model.spatialschema.Envelope;
import org.deegree.model.spatialschema.Geometry;
import org.deegree.model.spatialschema.GeometryException;
import org.deegree.model.spatialschema.MultiSurface;
import org.deegree.model.spatialschema.Point;
import org.deegree.model.spatialschema.Position;
import org.deegree.model.spatialschema.Surface;
import org.deegree.model.spatialschema.SurfaceImpl;
import org.deegree.model.spatialschema.WKTAdapter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.cocoon.xml.SaxBuffer;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class GMLSerializer
{

  public static String GML_NS = "http://www.opengis.net/gml";

  /**
   * Returns null when the WKT cannot be parsed; when parsing succeeds but writing fails, the
   * envelope is still returned and gml:Null is what was written.
   */
  public static Envelope serialize ( String geom, String id, final IContext context ) throws SAXException
  {
    Envelope ev = null;
    // The geometry is written to a buffer that reaches the handler only at the end, so a failure
    // partway leaves no element open: the buffer then holds gml:Null alone.
    final SaxBuffer buffer = new SaxBuffer ( );
    // The proxy answers getContentHandler with the buffer and forwards every other call, such as
    // getGmlPrefix or Log, to the real context, so the typed overloads write into the buffer
    // unchanged.
    IContext buffered = (IContext) Proxy.newProxyInstance ( IContext.class.getClassLoader ( ), new Class [] { IContext.class },
        new InvocationHandler ( ) {
          public Object invoke ( Object proxy, Method m, Object [] args ) throws Throwable
          {
            return m.getName ( ).equals ( "getContentHandler" ) ? buffer : m.invoke ( context, args );
          }
        } );
    try { 
      Geometry g = WKTAdapter.wrap ( geom, null );
      ev = g.getEnvelope ( );
      if ( g instanceof Point )
      {
        serialize ( (Point) g, id, buffered );
        // Returning here still runs the finally block, so the buffered events reach the handler on
        // every path.
        return ev;
      }
      if ( g instanceof Curve )
      {
        serialize ( (Curve) g, id, buffered );
        return ev;
      }
      if ( g instanceof SurfaceImpl )
      {
        serialize ( (Surface) g, id, buffered );
        return ev;
      }
      if ( g instanceof MultiSurface )
      {
        serialize ( (MultiSurface) g, id, buffered );
        return ev;
      }
      
    // Any other geometry class falls through to gml:Null.
    serializeNullGeometry ( id, buffered);
    
    } catch ( Exception ex )
    {
      context.Log ( "problem with geometry :" + ex.getMessage() );
      // Exceptions thrown partway through writing are also caught here: what was written is
      // dropped and gml:Null takes its place.
      buffer.recycle ( );
      serializeNullGeometry ( id, buffered );
    }
    finally
    {
      // Runs on success, failure and early return alike, replaying whatever the buffer holds to
      // the context's real handler.
      buffer.toSAX ( context.getContentHandler ( ) );
    }
    return ev;
  }
  
  /**
   * Writes an empty Null element in the gml namespace; any exception from the handler is
   * swallowed, so the caller gets no signal when it fails.
   */
  public static void serializeNullGeometry ( String id, IContext context )
  {
    try
    {
     
      AttributesImpl atts = new AttributesImpl ( );
      atts.addAttribute ( GML_NS, "id" , context.getGmlPrefix () + ":id", "", id );
      context.getContentHandler().startElement ( GML_NS, "Null", context.getGmlPrefix () + ":Null", new AttributesImpl ( ) );
      context.getContentHandler().endElement ( GML_NS, "Null", context.getGmlPrefix () + ":Null");
    } catch ( Exception e )
    {
    }
  }
  
  public static void serialize ( Point pt, String id, IContext context ) throws SAXException
  {
    String prefix = context.getGmlPrefix ( ) + ":";
    AttributesImpl atts = new AttributesImpl ( );
    // Each geometry element takes the caller's id as gml:id, qualified with the context's gml
    // prefix.
    atts.addAttribute ( GML_NS, "id" , context.getGmlPrefix () + ":id", "", id );
    atts.addAttribute ( "", "srsName", "srsName", "", "EPSG:4326" );
    ContentHandler h = context.getContentHandler  ( );
    h.startElement ( GML_NS, "Point", prefix + "Point", atts );
    AttributesImpl posAtt = new AttributesImpl ( );
    posAtt.addAttribute ( "", "srsDimension", "srsDimension", "", "2" );
    h.startElement(GML_NS, "pos", prefix + "pos", posAtt );
    // Coordinates are written x then y with one space between them, so a point at x 10.5, y 20.25
    // gives the text "10.5 20.25".
    String p = pt.getPosition ( ).getX ( ) + " " + pt.getPosition().getY ( );
    h.characters ( p.toCharArray ( ), 0, p.length ( ) );
    h.endElement ( GML_NS, "pos", prefix + "pos");
    h.endElement ( GML_NS, "Point", prefix + "Point");
  }
  
  /**
   * Writes the positions as one posList inside an element named by container, with no id or
   * srsName of its own; the Surface overload uses it for each LinearRing.
   */
  public static void serialize ( Position [] pos, IContext context, String container ) throws SAXException
  {
    String prefix = context.getGmlPrefix () + ":";
    ContentHandler h = context.getContentHandler  ( );
    h.startElement(GML_NS, container, prefix + container, new AttributesImpl ( ) );
    AttributesImpl posAtt = new AttributesImpl ( );
    posAtt.addAttribute ( "", "srsDimension", "srsDimension", "", "2" );
    h.startElement(GML_NS, "posList", prefix + "posList", posAtt );
    StringBuffer buffer = new StringBuffer ( );
    for ( Position p : pos )
    {
      // A space goes only between pairs, so three positions give "x1 y1 x2 y2 x3 y3" with no
      // leading or trailing space, and an empty array gives an empty posList.
      if ( buffer.length ( ) != 0 ) buffer.append (  " ");
      buffer.append ( p.getX () + " " + p.getY( ) );
    }
    h.characters ( buffer.toString().toCharArray ( ), 0, buffer.length ( ) );
    h.endElement ( GML_NS, "posList", prefix + "posList");
    h.endElement(GML_NS, container, prefix + container );
  }

  public static void serialize ( Curve ln, String id, IContext context ) throws SAXException, GeometryException
  {
    String prefix = context.getGmlPrefix ( ) + ":";
    AttributesImpl atts = new AttributesImpl ( );
    atts.addAttribute ( GML_NS, "id" , context.getGmlPrefix () + ":id", "", id );
    atts.addAttribute ( "", "srsName", "srsName", "", "EPSG:4326" );
    ContentHandler h = context.getContentHandler  ( );
    h.startElement ( GML_NS, "LineString", prefix + "LineString", atts );
    AttributesImpl posAtt = new AttributesImpl ( );
    posAtt.addAttribute ( "", "srsDimension", "srsDimension", "", "2" );
    h.startElement(GML_NS, "posList", prefix + "posList", posAtt );
    StringBuffer buffer = new StringBuffer ( );
    // The curve is flattened to a line string first, so only its positions, not its segment
    // structure, reach the output.
    for ( Position p : ln.getAsLineString ( ).getPositions ( ) )
    {
      if ( buffer.length ( ) != 0 ) buffer.append (  " ");
      buffer.append ( p.getX () + " " + p.getY( ) );
    }
    h.characters ( buffer.toString().toCharArray ( ), 0, buffer.length ( ) );
    h.endElement ( GML_NS, "posList", prefix + "posList");
    h.endElement ( GML_NS, "LineString", prefix + "LineString" );
  }

  public static void serialize ( Surface pl, String id, IContext context ) throws SAXException, GeometryException
  {
    String prefix = context.getGmlPrefix ( ) + ":";
    AttributesImpl atts = new AttributesImpl ( );
    atts.addAttribute ( GML_NS, "id" , context.getGmlPrefix () + ":id", "", id );
    atts.addAttribute ( "", "srsName", "srsName", "", "EPSG:4326" );
    ContentHandler h = context.getContentHandler  ( );
    h.startElement ( GML_NS, "Polygon", prefix + "Polygon", atts );
    
    h.startElement(GML_NS, "exterior", prefix + "exterior", new AttributesImpl ( ) );
    // Each ring is written as a LinearRing inside exterior or interior.
    serialize ( pl.getSurfacePatchAt ( 0 ).getExteriorRing ( ), context, "LinearRing");
    h.endElement(GML_NS, "exterior", prefix + "exterior");
    

    // Only the first surface patch is written; interior rings are looked for only when that patch
    // returns a non-null array, and an empty array writes no interior elements.
    boolean hasInteriorRing = pl.getSurfacePatchAt ( 0 ).getInteriorRings ( ) != null;
    if ( hasInteriorRing )
    {
      for ( int r = 0; r < pl.getSurfacePatchAt ( 0 ).getInteriorRings ( ).length; r++ )
      {
        h.startElement ( GML_NS, "interior", prefix + "interior", new AttributesImpl ( ) );
        serialize ( pl.getSurfacePatchAt ( 0 ).getInteriorRings ( )[ r ], context, "LinearRing");
        h.endElement ( GML_NS, "interior", prefix + "interior");
      }
    }
    h.endElement ( GML_NS, "Polygon", prefix + "Polygon" );
  }  
  
  public static void serialize ( MultiSurface msurface, String id, IContext context ) throws SAXException, GeometryException
  {
    String prefix = context.getGmlPrefix ( ) + ":";
    AttributesImpl atts = new AttributesImpl ( );
    atts.addAttribute ( GML_NS, "id" , context.getGmlPrefix () + ":id", "", id );
    atts.addAttribute ( "", "srsName", "srsName", "", "EPSG:4326" );
    ContentHandler h = context.getContentHandler  ( );
    Surface[] surfaces = msurface.getAllSurfaces ( );
    // Any count other than one, including zero, gets the MultiPolygon wrapper; zero surfaces give
    // an empty MultiPolygon that still carries the id and srsName.
    if ( surfaces.length != 1)
    {
      h.startElement ( GML_NS, "MultiPolygon", prefix + "MultiPolygon", atts );
      for ( int n = 0; n < surfaces.length; n++ )
      {
        // Each member Polygon is wrapped in a polygonMember and gets the MultiPolygon's id plus
        // its position, e.g. "cat.geom.42.1".
        h.startElement ( GML_NS, "polygonMember", prefix + "polygonMember", new AttributesImpl ( ) );
        serialize ( surfaces [ n ], id + "." + ( n + 1 ), context  );
        h.endElement ( GML_NS, "polygonMember", prefix + "polygonMember" );
      }
      h.endElement ( GML_NS, "MultiPolygon", prefix + "MultiPolygon" );
    } else
    {
      // A single surface is written as a plain Polygon under the caller's id, with no wrapper and
      // no numeric suffix.
      serialize ( surfaces [ 0 ], id, context );
    }
    
  }  
}

/*
 * Per-run services for the serializers: a database connection, gml and catalog prefixes with their
 * declaration flags, SAX content and lexical handlers, logging, request parameters, strict mode,
 * filter text and the substitution configuration.
 */
package ca.gartatro.gsc.lcnp.serializer;

import java.sql.Connection;

import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

public interface IContext
{
  public Connection getConnection ( );
  public boolean isGmlDeclared ( );
  public String getGmlPrefix ( );
  public boolean isCatalogDeclared ( );
  public String getCatPrefix ( );
  public ContentHandler getContentHandler ( );
  public LexicalHandler getLexicalHandler ( );
  public void Log ( String s );
  public String getParameterValue (String name);
  public boolean isStrict ( );
  public String getFilterText ( );
  public Configuration getConfiguration ( );
}

/*
 * Writes loader log events to standard output, prefixing each with ERROR, Message or Report and,
 * for errors and messages, the originating class; report spreads its code, text and entity type
 * and name over several lines.
 */
package ca.gartatro.gsc.lcnp.serializer;

import ca.gartatro.gsc.lcnp.loader.ILogEventSink;

public class ConsoleSink implements ILogEventSink
{

  public void logError (Class origin, Exception ex )
  {
    System.out.println ( "ERROR:" + origin.toString() + ":" + ex.getMessage());
  }

  public void logError (Class origin, String message )
  {
    System.out.println ( "ERROR" + origin.toString() + ":" + message );
    
  }

  public void notify (Class origin, String message )
  {
    System.out.println ( "Message:" + origin.toString() + ":" + message );
    
  }

  public void report (String message, String reportCode, String etype, String name )
  {
    System.out.println ( "Report:" + reportCode + "\n" + message + "\n" + message + "\nfor " + etype + "/" + name );
    
  }

}

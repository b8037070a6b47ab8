// Stand-in for the maker's logging library (not available): hands out logs on java.util.logging.
package iaik.logging;

import java.util.logging.Logger;

/**
 * Gives the log of a name.
 */
public class LogFactory {

  private LogFactory() {
  }

  /**
   * @param name the log's name (also the java.util.logging logger's name)
   * @return the log of that name
   */
  public static Log getLog(String name) {
    return new Log(Logger.getLogger(name));
  }
}

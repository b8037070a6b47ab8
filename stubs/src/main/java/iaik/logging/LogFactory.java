// Stand-in for the maker's logging library (not available): hands out logs on java.util.logging.
package iaik.logging;

import java.util.logging.Logger;

public class LogFactory {

  public static Log getLog(String name) {
    return new Log(Logger.getLogger(name));
  }
}

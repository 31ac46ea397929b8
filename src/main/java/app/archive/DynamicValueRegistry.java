/*
 * Looks up a DynamicValueProducer by key in a static map. A missing key throws a checked
 * Exception, which SneakyThrows lets escape without a throws clause.
 */
package app.archive;

import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

public class DynamicValueRegistry  {
  private static Map producers;
  
  static {
    producers = new HashMap();
  }
  
  @SneakyThrows
  public static DynamicValueProducer getProducer(String k) {
    DynamicValueProducer dvp = (DynamicValueProducer)producers.get(k);
    if (dvp == null) {
      throw new Exception("DynamicValue.Producer '" + k + "' has not been registered");
    }
    return dvp;
  }
}

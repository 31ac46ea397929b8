/*
 * Hands out StringXmlSerializer instances from a synchronized static stack and creates one with
 * capacity 32768 when the stack is empty. release resets a serializer and pushes it back.
 */
package app.archive;

import java.util.Stack;

public class WriterPool
{
  public static synchronized StringXmlSerializer acquire() {
    StringXmlSerializer rv;
    
    if (pool.empty()) {
      rv = new StringXmlSerializer(32768);
      pooling = true;
    } else {
      
      rv = (StringXmlSerializer) pool.pop();
    } 
    
    return rv;
  }
  
  public static synchronized void release(StringXmlSerializer wr) {
    if (wr == null) {
      return;
    } 
    
    if (wr.isReleased()) {
      return;
    } 
    
    // Returned serializers are kept only after acquire has created at least one; reset failures
    // drop the instance.
    if (pooling) {
      try {
        wr.reset();
        pool.push(wr);
      } catch (Throwable t) {}
    } 
  }

  
  private static Stack pool = new Stack();
  private static boolean pooling = false;
}

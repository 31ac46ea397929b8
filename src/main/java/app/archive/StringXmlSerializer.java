/*
 * Collects serialized XML in an in-memory StringBuffer that XmlSerializer fills through
 * writeChars. toXmlString closes every tag still open before it returns the text, and reset clears
 * the state so WriterPool can reuse the instance.
 */
package app.archive;

public class StringXmlSerializer extends XmlSerializer
{
  private StringBuffer buffer;
  private int initialCapacity;
  private boolean closed;
  
  public StringXmlSerializer() {
    this("UTF-8");
  }
  
  public StringXmlSerializer(int initialCapacity) {
    this("UTF-8", initialCapacity);
  }

  
  public StringXmlSerializer(String encoding) {
    this("UTF-8", 0);
  }
  
  public StringXmlSerializer(String encoding, int initialCapacity) {
    super(encoding);
    
    this.closed = false;
    
    // A capacity of 0 falls back to 1024, and that value is also what reset restores to.
    if (initialCapacity == 0) {
      initialCapacity = 1024;
    }
    this.initialCapacity = initialCapacity;
    this.buffer = new StringBuffer(this.initialCapacity);
  }
  
  public String toXmlString() {
    endAll();
    return this.buffer.toString();
  }

  
  public void reset() {
    super.reset();
    // A buffer that never grew past its starting capacity is emptied and kept. One that grew, for
    // example from 1024 to 4096, is replaced so that the large allocation is not held in the pool.
    if (this.buffer.capacity() <= this.initialCapacity) {
      this.buffer.setLength(0);
    } else {
      
      this.buffer = new StringBuffer(this.initialCapacity);
    } 
  }
  
  /**
   * True only when the buffer is null; WriterPool does not pool released instances.
   */
  public boolean isReleased() {
    return (this.buffer == null);
  }
  
  public void release() {}
  
  protected void finalize() throws Throwable {
    release();
    super.finalize();
  }

  
  protected void writeChars(String data) {
    if (this.closed)
      return; 
    
    this.buffer.append(data);
  }
}

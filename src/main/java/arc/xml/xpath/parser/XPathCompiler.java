/*
 * Keeps static parser tables: two token-mask arrays filled once by the static initializer, a
 * shared stack, and a LookaheadSuccess error that only this class can construct.
 */
package arc.xml.xpath.parser;

import java.util.Stack;

public class XPathCompiler {

  private static Stack stack = new Stack();

  private static int[] firstTokenMask;

  private static int[] followTokenMask;


  private static void initFirstMasks()
  {
     firstTokenMask = new int[]{0x8000,0x10000,0x10000,0x20000000,0x0,0xc0000
          ,0x3000,0xc0000,0xc0000,0x3000,0x300000,0x0,0xc0000,};

  }

  /**
   * Runs at class load, so both mask arrays exist before any static method reads them.
   */
  static
  {
    initFirstMasks();
    initFollowMasks();
  }

  private static void initFollowMasks()
  {
     followTokenMask = new int[]{0x0,0x0,0x0,0x7,0x7,0x0,0x0,0x0,0x0,0x0,0x0
          ,0x7,0x0,};

  }

  static final class LookaheadSuccess extends Error {

    private LookaheadSuccess() {
    }

  }
}

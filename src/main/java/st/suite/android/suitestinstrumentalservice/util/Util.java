/*
 * Turns a zero-based index into spreadsheet-style column letters.
 */
package st.suite.android.suitestinstrumentalservice.util;

public class Util
{
  /**
   * from = 0  =>  A
   * from = 25  =>  Z
   * from = 26  =>  AA
   * from = 27  =>  AB
   */
  public static String abcBase26(int from)
  {
    final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    int quotient = from / 26;
    int rem = from % 26;
    char letter = ALPHABET[rem];

    if (quotient == 0)
    {
      return String.valueOf(letter);
    } else
    {
      // The remainder picks the last letter and quotient minus one recurses for the prefix. For
      // example, 27 gives A followed by B, which is "AB".
      return abcBase26(quotient - 1) + letter;
    }
  }
}

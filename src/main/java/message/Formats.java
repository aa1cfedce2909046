/*
 * Static helper whose isEmpty returns false for every argument, null included.
 */
package message;

public abstract class Formats {

  public static boolean isEmpty(Formattable formattable) {
    return false;
  }
}

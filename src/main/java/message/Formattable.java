/*
 * Contract for objects that render themselves to a string via format.
 */
package message;

public interface Formattable {
  String format();
}

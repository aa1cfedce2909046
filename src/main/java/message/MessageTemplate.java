/*
 * Stores a java.text.MessageFormat pattern with its arguments and renders them only when format is
 * called. Each argument is first reduced to a printable form. Null, strings and characters pass
 * through unchanged, nested Formattable values are formatted recursively, and other objects become
 * JSON through one shared Jackson ObjectMapper.
 */
package message;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.text.MessageFormat;

import org.apache.commons.lang3.ArrayUtils;

public class MessageTemplate implements Formattable, Serializable {

  private static final long serialVersionUID = 1L;

  private final static ObjectMapper mapper = new ObjectMapper();

  private final String messageFormatPattern;
  private final Object[] params;

  public MessageTemplate(String messageFormatPattern, Object... params) {
    this.messageFormatPattern = messageFormatPattern;
    this.params = params;
  }

  private Object toPrintable(Object o) {
    Object printable = null;
    if (o == null || o instanceof CharSequence || o instanceof Character) {
      printable = o;
    } else if (o instanceof Number) {
      // Passing numbers as text skips MessageFormat's locale formatting, so 1234 prints as 1234
      // rather than 1,234.
      printable = o.toString();
    } else if (o instanceof Formattable) {
      printable = ((Formattable)o).format();
    } else {
      try {
        printable = mapper.writeValueAsString(o);
      } catch (JsonProcessingException e) {
        // If JSON serialization fails, the raw object is passed on and MessageFormat prints its
        // toString.
        printable = o;
      }
    }

    return printable;
  }

  /**
   * Formats the message pattern with the printable form of each parameter.
   * @return the formatted message, or the pattern itself if there are no parameters or it cannot be applied
   */
  @Override
  public String format() {
    if (ArrayUtils.isEmpty(params)) {
      return messageFormatPattern;
    }

    Object[] printableParams = new Object[params.length];

    for (int i = 0; i < params.length; i++) {
      printableParams[i] = toPrintable(params[i]);
    }
    try {
      return MessageFormat.format(messageFormatPattern, printableParams);
    } catch (IllegalArgumentException e) {
      return messageFormatPattern;
    }
  }

  public Object[] getParams() {
    return params;
  }
}

/*
 * Turns an exception chain raised while reading an archive into an InvalidArchiveException that
 * carries a formatted MessageTemplate. A decorator is built around the root error and a file path.
 * Its toString lazily writes a header through initialize and then walks the cause chain. For each
 * cause it looks up a handler by exact class; the handler calls back the matching handle overload,
 * and subclasses use that to remember a SAXParseException or IOException. Causes with no handler
 * append their own message. throwOut makes sure this text exists and then throws, with details
 * added by buildFormattedDetailsMessageAndParams.
 */
package com.talrovik.ag.storage.couch.service.generation;

import com.talrovik.ag.storage.couch.service.generation.exception.ConfigurationXmlException;
import com.talrovik.ag.storage.couch.service.generation.exception.InvalidArchiveException;
import com.talrovik.ag.storage.couch.service.generation.exception.ResourceXmlException;

import message.Formats;
import message.Formattable;
import message.MessageTemplate;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXParseException;

public class TableGeneratorExceptionDecorator {

  protected static final Logger logger = LoggerFactory.getLogger(TableGeneratorExceptionDecorator.class);
  /**
   * Looked up by exact runtime class, so a subclass such as FileNotFoundException finds no handler
   * and takes the default message path.
   */
  private static final Map<Class<? extends Throwable>, ExceptionHandler<? extends Throwable>> Handlers =
      new HashMap<>();

  static {
    Handlers.put(SAXParseException.class, new SAXParseExceptionHandler());
    Handlers.put(IOException.class, new IOExceptionHandler());
    Handlers.put(ResourceXmlException.class, new ResourceXmlExceptionHandler());
    Handlers.put(ConfigurationXmlException.class, new ConfigurationXmlExceptionHandler());
  }

  public static class ResourceXmlExceptionDecorator extends
      ExceptionDetailsDecorator<ResourceXmlException> {

    public ResourceXmlExceptionDecorator(final ResourceXmlException error, final String filePath) {
      super(error, filePath, error.getExceptionDetails());
    }

    @Override
    protected void handle(final ResourceXmlException error) {
      super.handle(error);
    }

    @Override
    protected void initialize() {
      _message.append("Resource XML Error !");
    }

  }

  public static class ConfigurationXmlExceptionDecorator extends
      ExceptionDetailsDecorator<ConfigurationXmlException> {

    private static final String fileTypeString = "fileTypeString";
    private static final String uploadTypeString = "uploadTypeString";
    private static final List<String> Keywords =
        Arrays.asList(new String[] { uploadTypeString, fileTypeString });
    private static String minLengthInvalid = "cvc-minLength-valid: ";
    private SAXParseException _saxError;

    public ConfigurationXmlExceptionDecorator(final ConfigurationXmlException error, final String filePath) {
      super(error, filePath, error.getExceptionDetails());
    }

    private String buildKeywordMessage(String message, final String originalMessage) {
      // uploadTypeString is checked first and returns at once. If neither quoted keyword occurs,
      // the message passed in, "Invalid content", is returned.
      for(String key : Keywords) {
        String wrapped = wrap(key);
        if (originalMessage.contains(wrapped)) {
          if (uploadTypeString.equals(key)) {
            return "uploadType is invalid: " + getLengthError(originalMessage, wrapped);
          } else if (fileTypeString.equals(key)) {
            message = "fileType is invalid: " + getLengthError(originalMessage, wrapped);
            break;
          }
        }
      }

      return message;
    }

    /**
     * For example, "x cvc-minLength-valid: too short for type 'fileTypeString'." gives "too
     * short". Without the minLength prefix the whole message is returned.
     */
    private String getLengthError(final String originalMessage, final String wrapped) {
      String message = originalMessage;
      int idx = originalMessage.indexOf(minLengthInvalid);
      if (idx > -1) {
        int end = originalMessage.length();
        int last = originalMessage.indexOf(" for type " + wrapped);
        if (last > -1) {
          end = last;
        }
        message = originalMessage.substring(idx + minLengthInvalid.length(), end);
      }
      return message;
    }

    private String wrap(String key) {
      return "'" + key + "'";
    }

    @Override
    protected void buildFormattedDetailsMessageAndParams(final StringBuffer formatedMessage,
        final List<Object> params) {
      super.buildFormattedDetailsMessageAndParams(formatedMessage, params);
      // _saxError is set only when a SAXParseException was met in the cause chain during toString;
      // if there are several, the last one is kept.
      if (_saxError != null) {
        String message = null;
        String originalMessage = _saxError.getMessage();
        String errorMessage = "Invalid content";

        int idx = originalMessage.indexOf(errorMessage);

        if (idx > -1) {
          // take whole line until the dot of sentence
          int lastNDx = originalMessage.indexOf('.', idx);

          if (lastNDx > -1) {
            // The substring stops at the dot, leaving the dot out.
            message = originalMessage.substring(idx, lastNDx);
          } else {
            // weird but contains the error at least
            message = errorMessage;
          }
        } else {
          message = buildKeywordMessage(errorMessage, originalMessage);
        }

        int line = _saxError.getLineNumber();
        // The placeholders start at {1} because the base call above has already added the file
        // path as {0}.
        formatedMessage.append(" The parser failed at line {1} because {2}.");
        params.add(line);
        params.add(message);
      }

    }

    @Override
    protected void handle(final SAXParseException error) {
      super.handle(error);
      _saxError = error;
    }

    @Override
    protected void initialize() {
      _message.append("Configuration XML Error !");
    }

  }

  private static abstract class ExceptionDetailsDecorator<CAUGHT extends Throwable> extends
      ExceptionDecorator<CAUGHT> {

    private final Formattable _exceptionDetails;

    public ExceptionDetailsDecorator(final CAUGHT error, final String filePath,
        final Formattable exceptionDetails) {
      super(error, filePath);
      _exceptionDetails = exceptionDetails;
    }

  }

  public static class IOExceptionDecorator extends ExceptionDecorator<IOException> {

    private IOException _ioError;

    public IOExceptionDecorator(final IOException error, final String filePath) {
      super(error, filePath);
    }

    @Override
    protected void buildFormattedDetailsMessageAndParams(final StringBuffer message,
        final List<Object> params) {
      // This replaces the base sentence instead of extending it; {1} is added only when an
      // IOException was seen in the chain.
      message.append(" The file '{0}' could not be read");
      params.add(_filePath);
      if (_ioError != null) {
        String cause = _ioError.getMessage();
        message.append(" because {1}");
        params.add(cause);
      }
    }

    @Override
    protected void handle(final IOException error) {
      super.handle(error);
      _ioError = error;
    }

    @Override
    protected void initialize() {
      _message.append("IO Error !");
    }

  }

  public static abstract class ExceptionDecorator<CAUGHT extends Throwable> {

    protected StringBuffer _message;
    protected final CAUGHT _error;
    protected final String _filePath;

    /**
     * Returns null for any class not registered in Handlers.
     */
    private <T extends Throwable> ExceptionHandler<T> getHandlerFor(final T currentError) {
      Class<? extends Throwable> errorClass = currentError.getClass();
      @SuppressWarnings("unchecked")
      ExceptionHandler<T> handler =
          (ExceptionHandler<T>) Handlers.get(errorClass);
      return handler;
    }

    /**
     * Default handler of all unhandled exception types.
     */
    private void handleException(CAUGHT currentError) {
      // A null message is appended as the text "null".
      _message.append(currentError.getMessage()).append('\n');
    }

    private void processRecursively(CAUGHT currentError) {
      ExceptionHandler<CAUGHT> handler = getHandlerFor(currentError);
      if (handler != null) {
        handler.handle(currentError, this);
      } else {
        handleException(currentError);
      }
      Throwable cause = currentError.getCause();
      if (cause != null) {
        @SuppressWarnings("unchecked")
        CAUGHT typedCause = (CAUGHT) cause;
        processRecursively(typedCause);
      }
    }

    private final void throwOutImpl() throws InvalidArchiveException {
      throw new InvalidArchiveException(getFormattedDetails(), _error);
    }

    protected void buildFormattedDetailsMessageAndParams(final StringBuffer message, final List<Object> params) {
      message.append(" The file {0} contains an error.");
      params.add(_filePath);
    }

    protected final MessageTemplate getFormattedDetails() {
      // This works on a copy, so repeated calls do not grow _message. It expects toString to have
      // built _message first.
      StringBuffer formatedMessage = new StringBuffer(_message);
      List<Object> params = new LinkedList<>();
      buildFormattedDetailsMessageAndParams(formatedMessage, params);
      return new MessageTemplate(formatedMessage.toString(), params.toArray(new Object[params.size()])) {

        /** {@inheritDoc} */
        @Override
        public String format() {
          return super.format();
        }

        public boolean shouldFormat() {
          return Formats.isEmpty(this);
        }

      };
    }

    protected abstract void initialize();

    /**
     * By default these overloads only log at debug level; subclasses override the one for the
     * error they want to keep.
     */
    protected void handle(final ResourceXmlException error) {
      logger.debug(error.getMessage());
    }

    protected void handle(final ConfigurationXmlException error) {
      logger.debug(error.getMessage());
    }

    protected void handle(final SAXParseException error) {
      logger.debug(error.getMessage());
    }

    protected void handle(final IOException error) {
      logger.debug(error.getMessage());
    }

    public final void throwOut() throws InvalidArchiveException {
      if (this._message == null) {
        // Called only for its side effect of building _message.
        toString();
      }
      throwOutImpl();
    }

    @Override
    public synchronized String toString() {
      if (_message == null) {
        _message = new StringBuffer(250);
        initialize();
        processRecursively(_error);
      }
      return _message.toString();
    }

    /**
     * Because this constructor is private, only classes nested in the enclosing class can extend
     * the decorator.
     */
    private ExceptionDecorator(final CAUGHT error, final String filePath) {
      _error = error;
      _filePath = filePath;
    }

  }

  /**
   * Each implementation calls decorator.handle with its own static type, which selects the
   * matching overload.
   */
  private static interface ExceptionHandler<CAUGHT extends Throwable> {

    void handle(CAUGHT error, ExceptionDecorator<CAUGHT> decorator);

  }

  private static final class IOExceptionHandler implements ExceptionHandler<IOException> {

    /** {@inheritDoc} */
    @Override
    public void handle(IOException error, ExceptionDecorator<IOException> decorator) {
      decorator.handle(error);
    }

  }

  private static final class SAXParseExceptionHandler implements ExceptionHandler<SAXParseException> {

    @Override
    public void handle(SAXParseException error, ExceptionDecorator<SAXParseException> decorator) {
      decorator.handle(error);
    }

  }

  private static final class ResourceXmlExceptionHandler implements ExceptionHandler<ResourceXmlException> {

    @Override
    public void handle(ResourceXmlException error, ExceptionDecorator<ResourceXmlException> decorator) {
      decorator.handle(error);
    }

  }

  private static final class ConfigurationXmlExceptionHandler implements ExceptionHandler<ConfigurationXmlException> {

    @Override
    public void handle(ConfigurationXmlException error, ExceptionDecorator<ConfigurationXmlException> decorator) {
      decorator.handle(error);
    }

  }

}

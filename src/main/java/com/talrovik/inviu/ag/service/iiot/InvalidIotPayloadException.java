/*
 * Base for checked IoT payload errors, carrying the offending property and an error text that
 * Jackson writes as "property" and "error", dropping null ones and ignoring unknown properties.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public abstract class InvalidIotPayloadException extends Exception {

  private final String _columnProperty;
  private final String _error;

  public InvalidIotPayloadException(final String columnProperty, final String error) {
    // The no-argument super() leaves the Throwable message null, so getMessage returns null and
    // the details live only in these two fields.
    super();
    _columnProperty = columnProperty;
    _error = error;
  }

  @JsonProperty("property")
  public String getColumnProperty() {
    return _columnProperty;
  }

  @JsonProperty("error")
  public String getError() {
    return _error;
  }

}

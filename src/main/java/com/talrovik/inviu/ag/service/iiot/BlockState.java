/*
 * Serializable state holding a Window, a blocked flag, and optional fail or pass details. Lombok
 * generates accessors, equals and hashCode for the outer class and both nested classes.
 */
package com.talrovik.inviu.ag.service.iiot;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Map;

@Data
@NoArgsConstructor
public class BlockState implements Serializable {

  private final static long serialVersionUID = 1L;

  boolean blocked;

  private Window window;

  private BlockStateFail fail;

  private BlockStatePass pass;

  /**
   * Sets only the window, so blocked starts false and fail and pass start null.
   */
  public BlockState(Window window) {
    this.window = window;
  }

  @Data
  @AllArgsConstructor
  @NoArgsConstructor
  public static class BlockStateFail implements Serializable {
    /**
     * Lombok takes accessor names from the field names, so this class gets getOffenders and the
     * pass class gets getUnderifilledBy.
     */
    private final static long serialVersionUID = 1L;
    private int overfilledBy;
    private int waitTimeSeconds;
    private Map<String, Long> offenders;
  }

  @Data
  @AllArgsConstructor
  @NoArgsConstructor
  public static class BlockStatePass implements Serializable {
    private final static long serialVersionUID = 1L;
    private int underifilledBy;
  }

}

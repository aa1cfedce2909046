package com.talrovik.inviu.ag.service.iiot.cmd;

import app.option.SortableEntity;

import java.io.Serializable;

import lombok.Data;

/**
 * Pojo for a timed out command.
 */
@Data
public class TimedOutCommand implements Serializable {

  private static final long serialVersionUID = 1L;

  SortableEntity key;
  Long tno;
  CommandMemento command;

  /**
   * The key argument is dropped, and only tno and command are stored.
   */
  public TimedOutCommand(SortableEntity key, Long tno, CommandMemento command) {
    this.tno = tno;
    this.command = command;
  }

  public TimedOutCommand() {
  }

  // The key is not kept: always reported as null.
  public SortableEntity getKey() {
    return null;
  }

  /**
   * The value is ignored, so the key is never kept.
   */
  public void setKey(SortableEntity key) {
  }

}

/*
 * Read-only view of a firmware entry: codename, type, comments, numeric version.
 */
package com.talrovik.inviu.ag.service.iiot;

public interface Firmware {
  public String getCodename();
  public String getComments();
  public String getType();
  public Long getVersion();
}

/*
 * A row of an assignment whose entries are keyed by the id, name and original constants.
 */
package com.obrolio.entities.datatypes;

public class DtAssignmentItem extends DtRow{
  public final static String ID="id";
  public final static String NAME="name";
  public final static String ORIGINAL="original";
}

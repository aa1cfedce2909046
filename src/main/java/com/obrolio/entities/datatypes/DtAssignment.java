/*
 * Holds a list of assignment rows, each a DtAssignmentItem with id, name and original text values.
 * deserializeFromDbAssignment builds one from a list of maps read from the database.
 * uniqueToString derives a key string from the ids and names. The JSON methods use the
 * application's shared objectMapper, and clone copies the value by writing it to JSON and reading
 * it back.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

import java.util.ArrayList;
import java.util.HashMap;

public class DtAssignment extends GnValue{
  private static final long serialVersionUID=-6223501037001153206L;
  ArrayList<DtAssignmentItem> assignmentList=new ArrayList<DtAssignmentItem>();

  @Override
  public DataType getDataType() {
    return DataType.ASSIGNMENT;
  }

  public ArrayList<DtAssignmentItem> getAssignmentList() {
    return assignmentList;
  }
  public void setAssignmentList(ArrayList<DtAssignmentItem> assignmentList) {
    this.assignmentList=assignmentList;
  }


  /**
   * Only an ArrayList input yields a result; any other non-null object returns null, and an empty
   * list gives an empty assignment. Each row must be a HashMap with a non-null "id", because
   * calling toString on a missing id throws. An absent name or original becomes empty text.
   */
  public static DtAssignment deserializeFromDbAssignment(Object o) {
    if(o==null) return null;
    DtAssignment result=null;
    if(o instanceof ArrayList){
      result=new DtAssignment();
      // The cast is unchecked, so a list element that is not a HashMap fails here with
      // ClassCastException.
      for(HashMap row: ((ArrayList<HashMap>)o)){
        DtAssignmentItem i=new DtAssignmentItem();
        i.put(DtAssignmentItem.ID,new DtText(row.get("id").toString()));
        if(row.get("name")!=null) i.put(DtAssignmentItem.NAME, new DtText(row.get("name").toString()));
        else i.put(DtAssignmentItem.NAME,new DtText(""));
        if(row.get("original")!=null) i.put(DtAssignmentItem.ORIGINAL, new DtText(row.get("original").toString()));
        else i.put(DtAssignmentItem.ORIGINAL,new DtText(""));

        result.getAssignmentList().add(i);
      }
    }
    return result;
  }

  @Override
  public String toString() {
    String toret=null;
    try {
      toret=assignmentList.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return toret;
  }

  @Override
  public String uniqueToString() {
    String uniq="";
    for(DtAssignmentItem gnv:assignmentList){
      // Each item adds "id:name|", so two items give "idA:nameA|idB:nameB|" and an empty list
      // gives "".
      uniq+=gnv.get(DtAssignmentItem.ID).uniqueToString()+":"+gnv.get(DtAssignmentItem.NAME).uniqueToString()+"|";
    }

    return uniq;
  }

  @Override
  @SneakyThrows
  public String dtToJsonString() {
    return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
  }

  @Override
  @SneakyThrows
  public DtAssignment dtFromJsonString(String jsonString) {
    return ObrolioLauncherApplication.objectMapper.readValue( jsonString, DtAssignment.class);
  }

  @Override
  public GnValue clone() {
    GnValue gnv=null;
    try{
      // Both steps can throw through @SneakyThrows; the catch turns any such failure into a
      // printed stack trace and a null result.
      gnv=dtFromJsonString(dtToJsonString());
    }
    catch(Exception e){
      e.printStackTrace();
      return null;
    }
    return gnv;
  }

}

/*
 * Pairs a text reference with an arbitrary GnValue, plus optional names of a referenced table and
 * column. deserializeFromDbLookup builds one from a database map and a value decoded elsewhere.
 * The string forms join the reference and the value, and getValueByColumnName lets callers fetch
 * either half by name. Serialization uses the shared objectMapper and records class information
 * for the value, so the JSON round trip in clone can restore the value's concrete type.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

import java.util.HashMap;

public class DtLookup extends GnValue{
  public final static String REFERENCE="reference";
  public final static String VALUE="value";

  private static final long serialVersionUID=-6223501037001153206L;
  private DtText reference;
  private GnValue value;
  private String referencedTable=null;
  private String referencedColumn=null;

  @Override
  public DataType getDataType() {
    return DataType.LOOKUP;
  }

  public DtText getReference() {
    return reference;
  }

  public void setReference(DtText reference) {
    this.reference=reference;
  }

  public GnValue getValue() {
    return value;
  }

  public String getValueAsString(){
    // A null value prints as the literal "NULL".
    return (value!=null)?value.toString():"NULL";
  }

  @JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.CLASS, property = "@class")
  public void setValue(GnValue value) {
    this.value=value;
  }

  public String getReferencedTable() {
    return referencedTable;
  }

  public void setReferencedTable(String referencedTable) {
    this.referencedTable = referencedTable;
  }

  public String getReferencedColumn() {
    return referencedColumn;
  }

  public void setReferencedColumn(String referencedColumn) {
    this.referencedColumn = referencedColumn;
  }

  public static DtLookup deserializeFromDbLookup(Object o, GnValue gnv){
    DtLookup result=null;
    if(o==null) return null;
    result=new DtLookup();
    // The input must be a map, and only its reference entry is read; the value comes from gnv
    // instead. A missing reference leaves reference null.
    HashMap db=(HashMap)o;
    if(db.get(REFERENCE)!=null) result.setReference(new DtText(db.get(REFERENCE).toString()));
    result.setValue(gnv);
    return result;
  }

  @Override
  public String toString() {
    String toret = null;
    try {
      // For example, reference "R1" with a null value gives "R1:NULL", and a null reference
      // contributes "".
      toret= new StringBuilder().append((this.reference!=null?this.reference.getText():"")).append(":").append(getValueAsString()).toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return toret;
  }

  @Override
  public String uniqueToString() {
    // Uses " : " with spaces, unlike toString, together with the value's own unique form. Without
    // a value, only the reference text is returned, or "" if there is no reference.
    if(value!=null) return new StringBuilder().append((this.reference!=null?this.reference.getText():"")).append(" : ").append(value.uniqueToString()).toString();
    else return (this.reference!=null?this.reference.getText():"");
  }

  @Override
  @SneakyThrows
  public String dtToJsonString() {
    return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
  }

  @Override
  @SneakyThrows
  public DtLookup dtFromJsonString(String jsonString) {
    return ObrolioLauncherApplication.objectMapper.readValue( jsonString, DtLookup.class);
  }

  @Override
  public GnValue clone() {
    GnValue gnv=null;
    try{
      gnv=dtFromJsonString(dtToJsonString());
    }
    catch(Exception e){
      e.printStackTrace();
      return null;
    }
    return gnv;
  }


  // Unknown column names fall back to the reference
  public GnValue getValueByColumnName(String columnName){
    switch(columnName){
      case REFERENCE:
        return this.reference;
      case VALUE:
        // Returns the stored object itself rather than a copy, so changes made through it affect
        // this lookup.
        return this.value;
      default:
        return this.reference;
    }
  }
}

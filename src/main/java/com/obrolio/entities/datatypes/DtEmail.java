/*
 * Holds a list of EmailAddress entries as one EMAIL value. setFormat stamps one format onto every
 * stored address, while toString(separator, format) formats temporary copies and leaves the stored
 * addresses unchanged. uniqueToString keys the value on the bare addresses, and clone copies it
 * through JSON with the shared objectMapper.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.datatypes.interfaces.DtWithFormat;
import com.obrolio.storage.GnValue;

import java.util.ArrayList;
import java.util.List;

public class DtEmail extends GnValue implements DtWithFormat{
  private List<EmailAddress> emails=new ArrayList<EmailAddress>();

  public DtEmail() {
  }

  @Override
  public DataType getDataType() {
    return DataType.EMAIL;
  }

  public List<EmailAddress> getEmails() {
    return emails;
  }

  public void setEmails(List<EmailAddress> emails) {
    this.emails=emails;
  }

  @Override
  public void setFormat(String format) {
    // Changes each stored EmailAddress in place; an empty list makes this a no-op.
    for(EmailAddress e:emails){
      e.setFormat(format);
    }
  }

  @Override
  public String toString() {
    StringBuilder emailBuilder = new StringBuilder();
    for(EmailAddress e: emails){
      emailBuilder.append(e.toString()).append(",");
    }
    // Drops the trailing comma; with an empty list the builder stays empty and "" is returned.
    if (emailBuilder.length() > 0) {
      emailBuilder.setLength(emailBuilder.length() - 1);
    }

    return emailBuilder.toString();
  }

  /**
   * Every address, the last one included, is followed by the separator, so two addresses with the
   * default ";" give "a;b;". A null format uses each address as stored.
   */
  public String toString(String separator, String format){
    if(separator==null) separator=";";
    String emailBuilder = "";
    EmailAddress em;
    for(EmailAddress e: getEmails()){
      if(format!=null){
        // Working on a copy keeps the requested format from touching the stored address.
        em=new EmailAddress();
        em.setEmail(e.getEmail());
        em.setName(e.getName());
        em.setFormat(format);
      }
      else em=e;
      emailBuilder=emailBuilder+em.toString()+separator;
    }

    return emailBuilder;
  }

  @Override
  public String uniqueToString() {
    String uniq="";
    for(EmailAddress m: getEmails()){
      // Only the address part is used, so two entries give "A|B|" regardless of names or format.
      uniq+=m.getEmail()+"|";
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
  public DtEmail dtFromJsonString(String jsonString) {
    return ObrolioLauncherApplication.objectMapper.readValue( jsonString, DtEmail.class);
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

  public DtEmail(List<EmailAddress> emails) {
    // The list is copied into a new ArrayList, so later adds or removes on the caller's list do
    // not affect this value, though the EmailAddress objects themselves are shared.
    this.emails = new ArrayList<EmailAddress>(emails);
  }
}

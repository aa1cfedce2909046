/*
 * Wraps a list of BankDetails entries as one value of type BANKDETAILS. Its text forms come from
 * the list: toString delegates to the list, and uniqueToString joins the IBANs. JSON serialization
 * through the shared objectMapper also backs clone, which returns a fresh copy or null on failure.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.BankDetails;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

import java.util.ArrayList;
import java.util.List;

public class DtBankDetails extends GnValue{
  private List<BankDetails> bankDetails=new ArrayList<BankDetails>();

  @Override
  public DataType getDataType() {
    return DataType.BANKDETAILS;
  }

  public List<BankDetails> getBankDetails() {
    return bankDetails;
  }
  public void setBankDetails(List<BankDetails> bankDetails) {
    // Stores the given list itself rather than a copy, so later changes the caller makes to that
    // list show through this value.
    this.bankDetails=bankDetails;
  }


  @Override
  @SneakyThrows
  public String dtToJsonString() {
    return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
  }

  @Override
  @SneakyThrows
  public DtBankDetails dtFromJsonString(String jsonString) {
    return ObrolioLauncherApplication.objectMapper.readValue( jsonString, DtBankDetails.class);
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

  @Override
  public String toString() {
    String toret=null;
    try {
      toret=bankDetails.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return toret;
  }

  @Override
  public String uniqueToString() {
    String uniq="";
    for(BankDetails b: bankDetails){
      // Each entry adds its IBAN and a "|", so IBANs A and B give "A|B|"; an empty list gives "".
      uniq+=b.getIban()+"|";
    }
    return uniq;
  }

}

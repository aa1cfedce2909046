/*
 * Bank account data stored as a string map under the keys iban, bic and bankName, with getters and
 * setters over those keys. toString renders the three values through a format string in the order
 * IBAN, BIC, bank name.
 */
package com.obrolio.entities;

import com.obrolio.entities.datatypes.interfaces.DtWithFormat;

import java.util.HashMap;

public class BankDetails extends HashMap<String, String> implements DtWithFormat {
    public static final String BANK = "bankName";
    public static final String BIC = "bic";
    private static final String DEFAULT_FORMAT = "%1$s : %2$s : %3$s";
    public static final String IBAN = "iban";
    private String format = DEFAULT_FORMAT;

    @Override
    public void setFormat(String format) {
        // The word "default" restores the built-in pattern; a null argument throws
        // NullPointerException here.
        if (format.equals("default")) {
            this.format = DEFAULT_FORMAT;
        } else {
            this.format = format;
        }
    }

    public String getBankName() {
        if (containsKey(BANK)) {
            return get(BANK);
        }
        return null;
    }

    public String getBic() {
        if (containsKey(BIC)) {
            return get(BIC);
        }
        return null;
    }

    public String getIban() {
        if (containsKey("iban")) {
            return get("iban");
        }
        return null;
    }

    public void setBankName(String bankName) {
        put(BANK, bankName);
    }

    public void setBic(String bic) {
        put(BIC, bic);
    }

    public void setIban(String iban) {
        put("iban", iban);
    }

    @Override // java.util.AbstractMap, java.util.Map
    public String toString() {
        try {
            // With the default format, iban "I", bic "B" and bankName "N" give "I : B : N"; an
            // absent key comes back null and prints as null.
            return String.format(this.format, getIban(), getBic(), getBankName());
        } catch (Exception e) {
            e.printStackTrace();
            return super.toString();
        }
    }
}

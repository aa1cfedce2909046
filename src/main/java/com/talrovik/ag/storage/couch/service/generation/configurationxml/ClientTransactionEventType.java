package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import enums.EnumValues;
import enums.NamedValue;

/**
 * This action is taken when transaction times out.
 *
 */
public enum ClientTransactionEventType implements NamedValue {

    /**
     * Client transaction event type commit.
     */
    commit("commit"),

    /**
     * Client transaction event type rollback.
     */
    rollback("rollback");

    /**
     * The text used for this constant in configuration XML, identical to the constant name.
     */
    private final String value;

    /**
     * Client transaction event type constructor.
     *
     * @param v Input value.
     */
    ClientTransactionEventType(String v) {
        value = v;
    }

    /**
     * Creates a new ClientTransactionEventType instance based on the input value.
     *
     * @param v Input value.
     * @return new ClientTransactionEventType instance.
     */
    public static ClientTransactionEventType fromValue(String v) {
        // Resolves the text through EnumValues; the cast relies on it returning a constant of this
        // enum.
        return EnumValues.fromValue(ClientTransactionEventType.class, v, true);
    }

    /**
     * Returns the string representation of this type.
     *
     * @return string representation of this type.
     */
    @Override
    public String value() {
        // Returns the XML text, for example "rollback" for rollback.
        return value;
    }

}

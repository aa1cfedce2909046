/*
 * Groups the command model types: an enum of fixed command stem strings and BinaryModelCommand, an
 * embeddable value naming a command by name, index and data type. BinaryModelCommand has a copy
 * constructor, a hand-written equals and hashCode over its three fields, and a comparator ordering
 * by name, then index.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import java.util.Comparator;

import javax.persistence.Embeddable;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.apache.commons.collections4.ComparatorUtils;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import app.metadata.FieldType;

public class IoTCommandModels {

    /**
     * Each constant carries one stem string, read through getStem.
     */
    public enum JsonModelCommand {
        OP_TIMES_COMMAND_STEM("W@RG%I@op"),
        STILL_ALIVE_COMMAND_STEM("W@PING%");

        private String _stem;

        JsonModelCommand(final String stem) {
            this._stem = stem;
        }

        public String getStem() {
            return _stem;
        }
    }

    @NoArgsConstructor
    @Data
    @Embeddable
    @AllArgsConstructor
    public static class BinaryModelCommand {
        @NotNull
        private String name;
        /**
         * Under validation a negative index is rejected; 0 is allowed.
         */
        @Min(0)
        @NotNull
        private Integer commandIndex;
        @NotNull
        private FieldType dataType;

        /**
         * Copies the three fields one by one; a null argument throws NullPointerException.
         */
        public BinaryModelCommand(final BinaryModelCommand other) {
            this.name = other.getName();
            this.commandIndex = other.getCommandIndex();
            this.dataType = other.getDataType();
        }

        /**
         * equals checks both instanceof and the other side's canEqual, so a subclass that
         * overrides canEqual can refuse equality with a plain BinaryModelCommand and keep equals
         * symmetric.
         */
        protected boolean canEqual(Object o) {
            return o instanceof BinaryModelCommand;
        }

        // compares the command index first, then name and data type
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof BinaryModelCommand)) {
                return false;
            }
            final BinaryModelCommand other = (BinaryModelCommand) o;
            if (!other.canEqual(this)) {
                return false;
            }
            final Integer commandIndex = getCommandIndex();
            final Integer otherCommandIndex = other.getCommandIndex();
            // Null-safe comparison: two null indexes count as equal, one null and one non-null do
            // not.
            if (commandIndex == null ? otherCommandIndex != null : !commandIndex.equals(otherCommandIndex)) {
                return false;
            }
            final String name = getName();
            final String otherName = other.getName();
            if (name == null ? otherName != null : !name.equals(otherName)) {
                return false;
            }
            final FieldType dataType = getDataType();
            final FieldType otherDataType = other.getDataType();
            if (dataType == null ? otherDataType != null : !dataType.equals(otherDataType)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            final Integer commandIndex = getCommandIndex();
            // 43 stands in for a null field and 59 is the multiplier; for index 2 with null name
            // and data type: 2+59=61, 61*59+43=3642, 3642*59+43=214921.
            int result = (commandIndex == null ? 43 : commandIndex.hashCode()) + 59;
            final String name = getName();
            result = result * 59 + (name == null ? 43 : name.hashCode());
            final FieldType dataType = getDataType();
            return result * 59 + (dataType != null ? dataType.hashCode() : 43);
        }

        /**
         * Comparator.comparing throws NullPointerException on a null name, and comparingInt
         * unboxes the index, so a null index throws too.
         */
        private static Comparator<BinaryModelCommand> nameCompare = Comparator.comparing(BinaryModelCommand::getName);
        private static Comparator<BinaryModelCommand> idCompare = Comparator.comparingInt(BinaryModelCommand::getCommandIndex);
        /**
         * Name decides first and index breaks ties: ("a",5) sorts before ("b",1), and ("a",1)
         * before ("a",2); data type is ignored, so two commands differing only in data type
         * compare as 0 although equals returns false.
         */
        public static final Comparator<BinaryModelCommand> chainedComparator = ComparatorUtils.chainedComparator(nameCompare, idCompare);
    }
}

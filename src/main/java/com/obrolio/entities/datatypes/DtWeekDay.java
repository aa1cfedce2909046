/*
 * Holds a set of weekdays as a GnValue that is written to and read from JSON through the
 * application's shared object mapper, and clone copies it by going out to JSON and back. The
 * nested enum gives each day a lowercase name and a distinct power-of-two bit. With those it can
 * pack a set into one int, unpack an int into a set, and build a set from a list of day names.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.storage.GnValue;

import java.util.EnumSet;
import java.util.List;

public class DtWeekDay extends GnValue {
    /**
     * May be null. Then toString returns null, while uniqueToString throws.
     */
    EnumSet<WeekDays> weekdays;

    @Override
    @SneakyThrows
    public String dtToJsonString() {
        return ObrolioLauncherApplication.objectMapper.writeValueAsString(this);
    }

    @Override
    public DataType getDataType(){
        return DataType.WEEKDAY;
    }

    @Override
    public String toString(){
        try {
            if (weekdays != null) {
                return weekdays.toString();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String uniqueToString (){
        // Throws NullPointerException when weekdays is null, unlike toString.
        return weekdays.toString();
    }

    public DtWeekDay (){}

    public DtWeekDay (EnumSet<WeekDays> weekdays){
        this.weekdays = weekdays;
    }

    @Override
    public GnValue clone(){
        try{
            // Serializing and then parsing gives a copy that shares no set with this one. Any
            // failure is printed and null is returned.
            return dtFromJsonString(dtToJsonString());
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    @SneakyThrows
    public DtWeekDay dtFromJsonString(String json){
        // @SneakyThrows lets the mapper's checked exceptions escape without being declared.
        return ObrolioLauncherApplication.objectMapper.readValue(json, DtWeekDay.class);
    }

    public EnumSet<WeekDays> getWeekdays() {
        return weekdays;
    }

    public void setWeekdays(EnumSet<WeekDays> weekdays) {
        this.weekdays = weekdays;
    }

    public enum WeekDays{
        /**
         * Each bit is a different power of two, so the seven days never overlap, and all seven
         * together sum to 127.
         */
        MONDAY("monday", 1),
        TUESDAY("tuesday", 2),
        WEDNESDAY("wednesday", 4),
        THURSDAY("thursday", 8),
        FRIDAY("friday", 16),
        SATURDAY("saturday", 32),
        SUNDAY("sunday", 64);

        private String value;
        private int intValue;

        WeekDays(String value, int intValue) {
            this.value = value;
            this.intValue = intValue;
        }

        /**
         * Adding the bits works like a bitwise OR because an EnumSet holds each day at most once.
         * For example, {MONDAY, FRIDAY} gives 1 + 16 = 17, and an empty set gives 0.
         */
        public static int getIntFromSelectedWeekDays(EnumSet<WeekDays> weekDaysSet){
            int intWeekDay = 0;

            for(WeekDays weekDay : weekDaysSet){
                intWeekDay += weekDay.getIntegerValue();
            }

            return intWeekDay;
        }

        public static EnumSet<WeekDays> getSelectedWeekdaysFromInt(int weekCode){
            EnumSet<WeekDays> result = EnumSet.noneOf(WeekDays.class);

            for(WeekDays weekDays : WeekDays.values()){
                // A day is kept when its whole bit is present in the code. For example, 17 yields
                // MONDAY and FRIDAY, and bits above 64 are ignored.
                if((weekDays.getIntegerValue() & weekCode) == weekDays.getIntegerValue()){
                    weekCode &= ~weekDays.getIntegerValue();
                    result.add(weekDays);
                }
            }

            return result;
        }

        public static EnumSet<WeekDays> getSelectedWeekdaysSetFromStringList(List<String> selectedWeekdays){
            EnumSet<WeekDays> weekdaysSet = EnumSet.noneOf(WeekDays.class);

            for (String selected : selectedWeekdays){
                // Names must match the lowercase value exactly, and unknown names are skipped. A
                // null list throws.
                if (WeekDays.getWeekDayByDayName(selected)!=null){
                    weekdaysSet.add(WeekDays.getWeekDayByDayName(selected));
                }
            }

            return weekdaysSet;
        }

        /**
         * The match is case-sensitive and returns null when nothing matches. A null name also
         * returns null, because equals(null) is false.
         */
        public static WeekDays getWeekDayByDayName(String weekdayName){
            for(WeekDays weekDays : WeekDays.values()){
                if (weekDays.getValue().equals(weekdayName)){
                    return weekDays;
                }
            }
            return null;
        }

        public static boolean isInEnum(String weekdayName){
            for(WeekDays weekDays : WeekDays.values()){
                if (weekDays.getValue().equals(weekdayName)){
                    return true;
                }
            }
            return false;
        }

        public String getValue(){
            return value;
        }

        public int getIntegerValue(){
            return intValue;
        }
    }
}

/*
 * Evaluates a condition between two GnValue operands under a chosen comparator, and reports
 * invalid input through warning dialogs while returning false. The nested enum turns short text
 * labels into comparators and maps comparators to display resource keys. compare delegates to
 * compareValues, which first rejects a null comparator and incompatible operand types, then
 * dispatches on the comparator. Numeric comparators parse the operands' text as doubles, equality
 * and text comparators use string forms, status comparators read a DtStatus, and IS_CONTAINED
 * searches an assignment list. Warnings go through DialogManager, with messages resolved by
 * ResourceManager.
 */
package app.util2;

import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtAssignmentItem;
import com.obrolio.entities.datatypes.DtLookup;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtWeekDay;
import com.obrolio.storage.GnValue;

import app.resources.cache.ResourceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class ComparatorUtils2 {

    /**
     * Each constant carries a short label, which fromLabel uses to parse a comparator from text,
     * and separately maps to a string resource key for display through LABELS.
     */
    public enum ComparatorType {

    	EMPTY("empty"),
        NOTEMPTY("notempty"),
        EQUALS("="),
        NOT_EQUALS("!"),
        CASE_EQUALS("c="),
        CASE_NOT_EQUALS("c!"),
        GREATER_THAN(">"),
        GREATER_OR_EQUAL(">="),
        SMALLER_THAN("<"),
        SMALLER_OR_EQUAL("<="),
        REGEX("regex"),
        STATUSTRUE("true"),
        STATUSFALSE("false"),
        CONTAINS("contains"),
        CASE_CONTAINS("caseIgnoreContains"),
        EQUALSALT("equals"),
        NOTEQUALSALT("notequals"),
        STARTS_WITH("startsWith"),
        CASE_STARTS_WITH("caseIgnoreStartsWith"),
        ENDS_WITH("endsWith"),
        CASE_ENDS_WITH("caseIgnoreEndsWith"),
        EQUAL_LENGTH_WIDGETS("equalLengthWidgets"),
        EQUAL_LENGTH("equalLength"),
        IS_CONTAINED("isContained");

        private final String label;

        ComparatorType(String label) {
            this.label = label;
        }

        /**
         * Display resource keys per constant; several constants share a key: EQUALSALT with
         * EQUALS, NOTEQUALSALT with NOT_EQUALS, and EQUAL_LENGTH_WIDGETS with EQUAL_LENGTH.
         */
        private static final Map LABELS;
        static {
            Map map = new HashMap();
            final String $msgBoxComparatorValueComparatorEmpty = "@string/$msgBoxComparatorValueComparatorEmpty";
            map.put(EMPTY, $msgBoxComparatorValueComparatorEmpty);
            final String $msgBoxComparatorValueComparatorNotEmpty = "@string/$msgBoxComparatorValueComparatorNotEmpty";
            map.put(NOTEMPTY, $msgBoxComparatorValueComparatorNotEmpty);
            final String $msgBoxComparatorValueComparatorEquals = "@string/$msgBoxComparatorValueComparatorEquals";
            map.put(EQUALS, $msgBoxComparatorValueComparatorEquals);
            final String $msgBoxComparatorValueComparatorNotEquals = "@string/$msgBoxComparatorValueComparatorNotEquals";
            map.put(NOT_EQUALS, $msgBoxComparatorValueComparatorNotEquals);
            final String $msgBoxComparatorValueComparatorCaseEquals = "@string/$msgBoxComparatorValueComparatorCaseEquals";
            map.put(CASE_EQUALS, $msgBoxComparatorValueComparatorCaseEquals);
            final String $msgBoxComparatorValueComparatorCaseNotEquals = "@string/$msgBoxComparatorValueComparatorCaseNotEquals";
            map.put(CASE_NOT_EQUALS, $msgBoxComparatorValueComparatorCaseNotEquals);
            final String $msgBoxComparatorValueComparatorGreater = "@string/$msgBoxComparatorValueComparatorGreater";
            map.put(GREATER_THAN, $msgBoxComparatorValueComparatorGreater);
            final String $msgBoxComparatorValueComparatorGreaterOrEqual = "@string/$msgBoxComparatorValueComparatorGreaterOrEqual";
            map.put(GREATER_OR_EQUAL, $msgBoxComparatorValueComparatorGreaterOrEqual);
            final String $msgBoxComparatorValueComparatorSmallerThan = "@string/$msgBoxComparatorValueComparatorSmallerThan";
            map.put(SMALLER_THAN, $msgBoxComparatorValueComparatorSmallerThan);
            final String $msgBoxComparatorValueComparatorSmallerOrEqual = "@string/$msgBoxComparatorValueComparatorSmallerOrEqual";
            map.put(SMALLER_OR_EQUAL, $msgBoxComparatorValueComparatorSmallerOrEqual);
            final String $msgBoxComparatorValueComparatorRegex = "@string/$msgBoxComparatorValueComparatorRegex";
            map.put(REGEX, $msgBoxComparatorValueComparatorRegex);
            final String $msgBoxComparatorValueComparatorStatusTrue = "@string/$msgBoxComparatorValueComparatorStatusTrue";
            map.put(STATUSTRUE, $msgBoxComparatorValueComparatorStatusTrue);
            final String $msgBoxComparatorValueComparatorStatusFalse = "@string/$msgBoxComparatorValueComparatorStatusFalse";
            map.put(STATUSFALSE, $msgBoxComparatorValueComparatorStatusFalse);
            final String $msgBoxComparatorValueComparatorContains = "@string/$msgBoxComparatorValueComparatorContains";
            map.put(CONTAINS, $msgBoxComparatorValueComparatorContains);
            final String $msgBoxComparatorValueComparatorStartsWith = "@string/$msgBoxComparatorValueComparatorStartsWith";
            map.put(STARTS_WITH, $msgBoxComparatorValueComparatorStartsWith);
            final String $msgBoxComparatorValueComparatorEndsWith = "@string/$msgBoxComparatorValueComparatorEndsWith";
            map.put(ENDS_WITH, $msgBoxComparatorValueComparatorEndsWith);
            final String $msgBoxComparatorValueComparatorEqualLength = "@string/$msgBoxComparatorValueComparatorEqualLength";
            map.put(EQUAL_LENGTH_WIDGETS, $msgBoxComparatorValueComparatorEqualLength);
            final String $msgBoxComparatorValueComparatorEqualLength1 = "@string/$msgBoxComparatorValueComparatorEqualLength";
            map.put(EQUAL_LENGTH, $msgBoxComparatorValueComparatorEqualLength1);
            final String $msgBoxComparatorValueComparatorCaseContains = "@string/$msgBoxComparatorValueComparatorCaseContains";
            map.put(CASE_CONTAINS, $msgBoxComparatorValueComparatorCaseContains);
            final String $msgBoxComparatorValueComparatorCaseStartsWith = "@string/$msgBoxComparatorValueComparatorCaseStartsWith";
            map.put(CASE_STARTS_WITH, $msgBoxComparatorValueComparatorCaseStartsWith);
            final String $msgBoxComparatorValueComparatorCaseEndsWith = "@string/$msgBoxComparatorValueComparatorCaseEndsWith";
            map.put(CASE_ENDS_WITH, $msgBoxComparatorValueComparatorCaseEndsWith);
            final String $msgBoxComparatorValueComparatorEquals5 = "@string/$msgBoxComparatorValueComparatorEquals";
            map.put(EQUALSALT, $msgBoxComparatorValueComparatorEquals5);
            final String $msgBoxComparatorValueComparatorEquals6 = "@string/$msgBoxComparatorValueComparatorNotEquals";
            map.put(NOTEQUALSALT, $msgBoxComparatorValueComparatorEquals6);
            // Wrapped unmodifiable so the shared static map cannot change after class
            // initialisation.
            LABELS = Collections.unmodifiableMap(map);
        }

        /**
         * Returns the resource key string, not resolved text; 23 of the 24 constants have an
         * entry, and IS_CONTAINED has none, so it yields null.
         */
        public static String getLabelResource(ComparatorType type) {
            return (String) LABELS.get(type);
        }

        public String getLabel() {
            return label;
        }

        /**
         * Linear, case-sensitive match on the short label; e.g. ">=" yields GREATER_OR_EQUAL,
         * while an unknown label or null yields null, so callers must check the result.
         */
        public static ComparatorType fromLabel(String label) {
            for (ComparatorType comparatorType : ComparatorType.values()) {
                if (comparatorType.getLabel().equals(label)) {
                    return comparatorType;
                }
            }
            return null;
        }
    }


    /**
     * Reports whether two differing data types may still be compared. compareValues passes op0's
     * type first and op1's second, so leftOperandType is the second operand's type. NUMBER, DATE,
     * TIME and DATETIME accept one another and TEXT. Any other pair, e.g. WEEKDAY with TEXT,
     * yields false.
     */
    private static boolean isTypeCompatible( DataType rightOperandType, DataType leftOperandType, ComparatorType cType ){
    	
    	// IS_CONTAINED with an ASSIGNMENT second operand passes whatever the first operand's type,
    	// because that case matches pointer or lookup values against assignment items.
    	if ( leftOperandType == DataType.ASSIGNMENT && ComparatorType.IS_CONTAINED.equals( cType ) ){
    		return true;
    	}
    	if ( rightOperandType == DataType.NUMBER )
    	{
    		if ( leftOperandType == DataType.DATE ) {
    			return true;
    		}
    		if ( leftOperandType == DataType.TIME ) {
    			return true;
    		}
    		if ( leftOperandType == DataType.DATETIME ) {
    			return true;
    		}
    		if ( leftOperandType == DataType.TEXT ) {
    			return true;
    		}
    	} else if ( rightOperandType == DataType.DATE )
    	{
    		if ( leftOperandType == DataType.NUMBER	) {
    			return true;
    		}
    		if ( leftOperandType == DataType.TIME ) {
    			return true;
    		}
    		if ( leftOperandType == DataType.DATETIME ) {
    			return true;
    		}
    		if ( leftOperandType == DataType.TEXT ) {
    			return true;
    		}
    	} else if ( rightOperandType == DataType.TIME )
    	{
    		if ( leftOperandType == DataType.NUMBER	) {
    			return true;
    		}
    		if ( leftOperandType == DataType.DATE ) {
    			return true;
    		}
    		if ( leftOperandType == DataType.DATETIME ) {
    			return true;
    		}
    		if ( leftOperandType == DataType.TEXT ) {
    			return true;
    		}
    	} else if ( rightOperandType == DataType.DATETIME )
    	{
    		if ( leftOperandType == DataType.NUMBER	) {
    			return true;
    		}
    		if ( leftOperandType == DataType.DATE ) {
    			return true;
    		}
    		if ( leftOperandType == DataType.TIME ) {
    			return true;
    		}
    		if ( leftOperandType == DataType.TEXT ) {
    			return true;
    		}
    	} else if ( rightOperandType == DataType.TEXT )
    	{
    		if ( leftOperandType == DataType.NUMBER	) {
    			return true;
    		}
    		if ( leftOperandType == DataType.DATE ) {
    			return true;
    		}
    		if ( leftOperandType == DataType.TIME ) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    

    /**
     * Called on the null-operand paths of the status, regex, containment, prefix and suffix
     * checks.
     */
    private static void logNullOperand() {
    	// hook for a missing operand; currently does nothing
    }
    
    /**
     * Compares the two operands according to comparatorType and returns the result.
     *
     * @return the result of comparing comparatorOp0 with comparatorOp1
     */
    public static boolean compare( ComparatorType comparatorType, GnValue comparatorOp0, GnValue comparatorOp1 )
    {  
        // The pattern is null here, so a REGEX comparator given through this method always shows
        // the missing-pattern warning and returns false.
        return compareValues(comparatorType, null, comparatorOp0, comparatorOp1);
    }

    

    /**
     * Compares the two operands according to comparatorType and returns the result.
     * The pattern string is only used by the regex comparator.
     *
     * @return the result of comparing comparatorOp0 with comparatorOp1, comparatorOp1 may be null
     */
    public static boolean compareValues( ComparatorType comparatorType, String patternString, GnValue comparatorOp0, GnValue comparatorOp1 ){

        // A null comparator cannot be dispatched; the user sees a warning and the comparison is
        // false.
        if ( comparatorType == null )
        {
            DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp( "@string/$msgBoxComparatorUtilsComparatorNull" ) );
            return false;
        }
        
        // Applies only when both operands exist and their types differ; incompatible pairs warn
        // and return false before any comparator runs. This lets later cases assume op1 has op0's
        // type unless isTypeCompatible allowed the pair.
        if ( comparatorOp0 != null && comparatorOp1 != null &&
             comparatorOp0.getDataType() != comparatorOp1.getDataType() &&
             !isTypeCompatible( comparatorOp0.getDataType(), comparatorOp1.getDataType(), comparatorType ) )
        {
        	DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp( "@string/$msgBoxComparatorUtilsIdenticalDatatypes" ) );
        	return false;
        }
        
        switch ( comparatorType ){

            case EMPTY:
            {
                // Emptiness is judged on the string form: a null operand or one with an empty
                // toString counts as empty, and op1 is ignored.
                if ( comparatorOp0 == null ){ 
                	return true;
                }
                if ( comparatorOp0.toString().equals( "" ) )
                {
                   return true;
                }
                return false;
            }
            case NOTEMPTY:
            {
                // Exact inverse of EMPTY for every input.
                if ( comparatorOp0 == null )
                {
                    return false;
                }
                if ( comparatorOp0.toString().equals( "" ) )
                {
                   return false;
                }
                return true;
            }

            case SMALLER_THAN:
            {
                double d0;
                double d1;
                // A missing operand is replaced by DtNumber(0) and then parsed like any other
                // operand.
                if ( comparatorOp0 == null ){
                	comparatorOp0 = new DtNumber(0);
                }
                if ( comparatorOp1 == null ){
                	comparatorOp1 = new DtNumber(0);
                }
               
                // Both operands are read from their string form with a comma turned into a dot, so
                // "3,5" parses as 3.5 and 3,5 < 4 is true. Text that is not a number makes
                // Double.parseDouble throw NumberFormatException, which nothing here catches. A
                // value such as "1,234.5" becomes "1.234.5" and throws too.
                d0 = Double.parseDouble(comparatorOp0.toString().replace(",", "."));
                d1 = Double.parseDouble(comparatorOp1.toString().replace(",", "."));
               

                if (d0 < d1){
                    return true;
                }
                // When d0 is not smaller, control leaves the switch and reaches the numeric
                // fallback after it, which repeats this test and returns false.
                break;
            }

            // This and the next two numeric comparators repeat SMALLER_THAN's null replacement and
            // comma-to-dot parsing, but return the comparison directly, so none of them reaches
            // the code after the switch.
            case SMALLER_OR_EQUAL:
            {
                double d0;
                double d1;
                if ( comparatorOp0 == null ){
                	comparatorOp0 = new DtNumber(0);
                }
                if ( comparatorOp1 == null ){
                	comparatorOp1 = new DtNumber(0);
                }
                d0 = Double.parseDouble(comparatorOp0.toString().replace(",", "."));
                d1 = Double.parseDouble(comparatorOp1.toString().replace(",", "."));

                return d0 <= d1;
            }

            case GREATER_THAN:
            {
                double d0;
                double d1;
                if ( comparatorOp0 == null ){
                	comparatorOp0 = new DtNumber(0);
                }
                if ( comparatorOp1 == null ){
                	comparatorOp1 = new DtNumber(0);
                }
                d0 = Double.parseDouble(comparatorOp0.toString().replace(",", "."));
                d1 = Double.parseDouble(comparatorOp1.toString().replace(",", "."));

                return d0 > d1;
            }

            case GREATER_OR_EQUAL:
            {
                double d0;
                double d1;
                if ( comparatorOp0 == null ){
                	comparatorOp0 = new DtNumber(0);
                }
                if ( comparatorOp1 == null ){
                	comparatorOp1 = new DtNumber(0);
                }
                d0 = Double.parseDouble(comparatorOp0.toString().replace(",", "."));
                d1 = Double.parseDouble(comparatorOp1.toString().replace(",", "."));

                return d0 >= d1;
            }

            // Equality compares string forms, so values of different but compatible types match
            // when their text is identical. Two nulls are equal, and a null against a value is
            // unequal. The four branches cover every null combination, so the break is never
            // reached.
            case EQUALS:
            case EQUALSALT:
            	
            	if ( comparatorOp0 == null && comparatorOp1 == null ){
            		return true;
            	}else if ( comparatorOp0 == null && comparatorOp1 != null ){
            		return false;
            	} else if ( comparatorOp0 != null && comparatorOp1 == null ){
            		return false;
            	} else if ( comparatorOp0 != null && comparatorOp1 != null )
                {
                   return comparatorOp0.toString().equals( comparatorOp1.toString() );
                }
            	break;
            // Exact negation of EQUALS for every null combination.
            case NOT_EQUALS:
            case NOTEQUALSALT:
            	if ( comparatorOp0 == null && comparatorOp1 == null ){
            		return false;
            	}else if ( comparatorOp0 == null && comparatorOp1 != null ){
            		return true;
            	} else if ( comparatorOp0 != null && comparatorOp1 == null ){
            		return true;
            	} else if ( comparatorOp0 != null && comparatorOp1 != null ){
                    return !comparatorOp0.toString().equals( comparatorOp1.toString() );
                }
            	break;

            // Like EQUALS but through equalsIgnoreCase, e.g. "Abc" matches "aBC".
            case CASE_EQUALS:
            {
            	if ( comparatorOp0 == null && comparatorOp1 == null ){
            		return true;
            	}else if ( comparatorOp0 == null && comparatorOp1 != null ){
            		return false;
            	} else if ( comparatorOp0 != null && comparatorOp1 == null ){
            		return false;
            	} else if ( comparatorOp0 != null && comparatorOp1 != null ){
                   return comparatorOp0.toString().equalsIgnoreCase( comparatorOp1.toString() );
                }
            	break;
            }

            // Negation of CASE_EQUALS, with the same null handling as NOT_EQUALS.
            case CASE_NOT_EQUALS:
            {
            	if ( comparatorOp0 == null && comparatorOp1 == null ){
            		return false;
            	}else if ( comparatorOp0 == null && comparatorOp1 != null ){
            		return true;
            	} else if ( comparatorOp0 != null && comparatorOp1 == null ){
            		return true;
            	} else if ( comparatorOp0 != null && comparatorOp1 != null ){
                   return !comparatorOp0.toString().equalsIgnoreCase( comparatorOp1.toString() );
                }
            	break;
            }

            // A null operand counts as satisfying the test, and STATUSFALSE below does the same,
            // so both return true for null. Only STATUS values are evaluated; any other type warns
            // and yields false. op1 appears only in the warning text.
            case STATUSTRUE:
            {
                if ( comparatorOp0 == null )
                {
                    logNullOperand();
                    return true;
                }
                switch ( comparatorOp0.getDataType() )
                {
                    case STATUS:
                    	DtStatus status = comparatorOp0.getValue( DtStatus.class );
                        return status.getStatus();
                    default:
                        warnUnsupportedComparison( comparatorType, comparatorOp0, comparatorOp1 );
                        return false;
                }
            }

            case STATUSFALSE:
            {
                if ( comparatorOp0 == null )
                {
                    logNullOperand();
                    return true;
                }
                switch ( comparatorOp0.getDataType() )
                {
                    case STATUS:
                    	DtStatus status = comparatorOp0.getValue( DtStatus.class );
                    	return !status.getStatus();
                    default:
                        warnUnsupportedComparison( comparatorType, comparatorOp0, comparatorOp1 );
                        return false;
                }
            }
            // Only op0 and the pattern take part, and op1 is ignored. A missing pattern warns,
            // while a missing operand returns false without a dialog.
            case REGEX:
            {
            	if ( patternString == null ){
            		DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.WARNING, null, ResourceManager.getInstance().getStringForApp( "@string/$msgBoxComparatorRegexPatternNull" ) );
            		return false;
            	}
            	if ( comparatorOp0 == null ){
            		logNullOperand();
            		return false;
            	}
            	return StringHelper.matchesRegex( patternString, comparatorOp0.toString() );
            	
            }
            // Both operands are required. For WEEKDAY the direction is the reverse of text: the
            // result is true when op1's weekday set includes every weekday of op0, e.g. op0
            // holding one day that op1's two-day set also holds gives true. op1 is WEEKDAY too
            // here, because isTypeCompatible never allows WEEKDAY against another type for
            // CONTAINS. Other types test whether op0's text contains op1's.
            case CONTAINS:
            {
                if (comparatorOp0 != null && comparatorOp1 != null ){
                    
                    switch ( comparatorOp0.getDataType() )
                    {
                        case WEEKDAY:
                            DtWeekDay list1 = comparatorOp1.getValue( DtWeekDay.class );
                            DtWeekDay list2 = comparatorOp0.getValue( DtWeekDay.class );
                            if ( list1.getWeekdays().containsAll( list2.getWeekdays() ) )
                            {
                               return true;
                            }
                            return false;
                            
                        default:
                            return comparatorOp0.toString().contains( comparatorOp1.toString() );
                    }
                }else {
                    logNullOperand();
                    return false;
                }
            }
            // Case is ignored by uppercasing both strings before the substring test; the prefix
            // and suffix variants below work the same way.
            case CASE_CONTAINS:
            {
                if ( comparatorOp0 != null && comparatorOp1 != null ){
                    
                    return comparatorOp0.toString().toUpperCase().contains( ( comparatorOp1.toString().toUpperCase() ) );

                }else{
                    logNullOperand();
                    return false;
                }
            }

            // Prefix and suffix tests use string forms and need both operands; a null on either
            // side gives false.
            case STARTS_WITH:
            {
                if ( comparatorOp0 != null && comparatorOp1 != null ){
                    return comparatorOp0.toString().startsWith( comparatorOp1.toString() );
                }else {
                    logNullOperand();
                    return false;
                }
            }
            case CASE_STARTS_WITH:
            {
                if ( comparatorOp0 != null && comparatorOp1 != null ){
                    
                    return comparatorOp0.toString().toUpperCase().startsWith( comparatorOp1.toString().toUpperCase() );
     
                }else{
                    logNullOperand();
                    return false;
                }
            }
            case ENDS_WITH:
            {
                if ( comparatorOp0 != null && comparatorOp1 != null ){
                    return comparatorOp0.toString().endsWith( comparatorOp1.toString() );
                }else{
                    logNullOperand();
                    return false;
                }
            }
            case CASE_ENDS_WITH:

            	if ( comparatorOp0 != null && comparatorOp1 != null ){
                    
                    return comparatorOp0.toString().toUpperCase().endsWith( comparatorOp1.toString().toUpperCase() );

                }else{
                    logNullOperand();
                    return false;
                }
            	
            // Checks whether op0 occurs in op1's assignment list. A missing op1 goes through the
            // null hook, and a missing op0 returns false directly. Only an ASSIGNMENT op1 with a
            // POINTER or LOOKUP op0 is evaluated; every other pairing warns and yields false.
            case IS_CONTAINED:
            {
            	
            	if ( comparatorOp1 == null ){
            		logNullOperand();
            		return false;
            	}
            	
            	if ( comparatorOp0 == null ){
            		return false;
            	}
            	
            	switch( comparatorOp1.getDataType() )
                {
	                case ASSIGNMENT:
	                {
	                    switch ( comparatorOp0.getDataType() )
	                    {
		                    case POINTER:
		                    {
		                        DtAssignment assignment = comparatorOp1.getValue( DtAssignment.class );
		                        for ( DtAssignmentItem map : assignment.getAssignmentList() )
		                        {
		
		                            // An item matches a pointer only when its "id" entry equals
		                            // the pointer's id and its "name" entry equals the pointer's
		                            // string value; the first full match returns true.
		                            if ( map.get("id").toString().equals( comparatorOp0.getValue( DtPointer.class ).getId().toString() ) )
		                            {
		                                if ( map.get("name").toString().equals( comparatorOp0.getValue( DtPointer.class ).getValueAsString() ) )
		                                {
		                                   return true;
		                                }
		                            }
		                        }
		                        
		                        return false;
		                    }
		                    case LOOKUP:
		                    {
		                        DtAssignment assignment = comparatorOp1.getValue( DtAssignment.class );
		                        for ( DtAssignmentItem map : assignment.getAssignmentList() )
		                        {
		                            // Lookup matching works the same two-step way, comparing the
		                            // item's "reference" and "value" entries with the lookup's
		                            // reference and string value.
		                            if ( map.get("reference").toString().equals( comparatorOp0.getValue( DtLookup.class ).getReference().toString() ) )
		                            {
		                                if ( map.get("value").toString().equals( comparatorOp0.getValue( DtLookup.class ).getValueAsString() ) )
		                                {
		                                   return true;
		                                }
		                            }
		                        }
		                        return false;
		                    }
		                    
		                    default:
		                        warnUnsupportedComparison( comparatorType, comparatorOp0, comparatorOp1 );
		                        return false;
	                    }
	                }
                	
                	default:
                        warnUnsupportedComparison( comparatorType, comparatorOp0, comparatorOp1 );
                        return false;
                }
            }
            // Reached only by the comparators without a case here, EQUAL_LENGTH_WIDGETS and
            // EQUAL_LENGTH, which always warn and return false.
            default:
            {
            	warnUnsupportedOperand( comparatorType, patternString, comparatorOp0 );
                return false;
            }
        }

        // Only SMALLER_THAN leaves the switch, and only when d0 is not less than d1; the equality
        // breaks cannot run because their branches cover every null combination. The operands are
        // already non-null here, so this repeats that test and returns false.
        double d0;
        double d1;
        if ( comparatorOp0 == null ){
        	comparatorOp0 = new DtNumber(0);
        }
        if ( comparatorOp1 == null ){
        	comparatorOp1 = new DtNumber(0);
        }
        d0 = Double.parseDouble(comparatorOp0.toString().replace(",", "."));
        d1 = Double.parseDouble(comparatorOp1.toString().replace(",", "."));
        if (d0 < d1 ){
        	return true;
        }else{
        	return false;
        }
        
    }
    
    /**
     * Dereferences op0 without a check. Every call site passes op0 only after testing it for null,
     * while op1 may be null and then appears as null in the message.
     */
    private static void warnUnsupportedComparison( ComparatorType cType, GnValue comparatorOp0, GnValue comparatorOp1 ) {
    	
        DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.WARNING, null,
                String.format( ResourceManager.getInstance().getStringForApp( "@string/$msgBoxComparatorNotSupportedComparisonTwo" )
                ,cType.toString(), comparatorOp0.getDataType(),  comparatorOp1 == null ? null : comparatorOp1.getDataType() ) );
        
	}

	/**
	 * Used for comparators that have no case; op0 may be null and then appears as null in the
	 * message.
	 */
	private static void warnUnsupportedOperand( ComparatorType cType, String patternString, GnValue comparatorOp0 ){
		
		DialogManager.INSTANCE.showMessageDialog( DialogManager.DialogType.WARNING, null,
				String.format( ResourceManager.getInstance().getStringForApp( "@string/$msgBoxComparatorNotSupportedComparison" )
		                 		 ,cType.toString(), patternString, comparatorOp0 == null ? null : comparatorOp0.getDataType() ) );
        
    }
}

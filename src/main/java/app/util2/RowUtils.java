/*
 * Reads, finds and updates cells in a DtRows table, where a row is matched by its "_id" or
 * "$tableId" text and upsertValue uses findRowById to locate the row it changes in place.
 */
package app.util2;

import com.obrolio.entities.datatypes.DtRow;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;

public abstract class RowUtils {

    public static GnValue getCellValue(int rowNum, DtRows rows, String fieldId){
        // An empty table gives null before any index is read.
        if (rows.getRows().size()==0) return null;
            DtRow curRec=rows.getRows().get(rowNum);
            if (curRec!=null){
                GnValue v=curRec.get(fieldId);
                return v;
            } else {
                return null;
            }

    }

    public static DtRow findRowById(DtRows rows, String id){
        for (DtRow curRec:rows.getRows()){
            // "_id" is checked before "$tableId", and the first row in list order that matches
            // either one wins.
            if (curRec.containsKey("_id") &&
               curRec.get("_id").getValue(DtText.class).getText().equals(id)){
                return curRec;
            }
            if (curRec.containsKey("$tableId") &&
               curRec.get("$tableId").getValue(DtText.class).getText().equals(id)){
                return curRec;
            }
        }
        return null;
    }


    public static DtRows upsertValue(String rowId, DtRows rows, GnValue value, boolean mustExist) {
        if (rows.getRows().size()==0) return rows;
        DtRow row = findRowById(rows, rowId);
        if (row == null) return rows;
        // An existing cell is replaced; an absent column is added only when mustExist is true.
        // Either way the same rows object comes back.
        if (row.containsKey(value.getColumn_Id())) {
            row.put(value.getColumn_Id(), value);
        } else {
            if (mustExist) {
                row.put(value.getColumn_Id(), value);
            }
        }
        return rows;
    }
}

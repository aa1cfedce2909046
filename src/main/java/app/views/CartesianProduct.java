/*
 * Builds every combination that picks one element from each List in the input, with the last List
 * changing fastest. Elements that are not Lists are copied unchanged into every row at their own
 * position. The constructor stores each List's size and a starting index of 0, keyed by position,
 * and multiplies the sizes into the row count. combinations() reads those shared indexes for each
 * row, and advanceIndexes() steps them forward.
 */
package app.views;

import com.obrolio.entities.datatypes.DtWeekDay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CartesianProduct
{

    /**
     * Product of all the List sizes. It stays 1 when no element is a List, which gives one row of
     * constants, and it becomes 0 if any List is empty, which gives no rows.
     */
    int combinationCount = 1;
    HashMap currentIndexes = new HashMap();
    HashMap listSizes = new HashMap();
    ArrayList lists;

    public CartesianProduct(ArrayList lists){
        this.lists = lists;

        /**
         * Getting list sizes.
         */
        for(int i=0;i<lists.size();i++){
            Object ob = lists.get(i);

            if(ob instanceof List){
                List list = (List) ob;

                //Storing size.
                listSizes.put(i, list.size());

                //Storing indexes.
                currentIndexes.put(i,0);

                //Calculating combination count.
                combinationCount *= list.size();
            }
        }
    }

    public ArrayList combinations() {
        ArrayList results = new ArrayList();
        ArrayList current = new ArrayList();

        boolean objectChanged=false;
        // Example: the input [[a,b], k, [1,2,3]] gives 6 rows: [a,k,1], [a,k,2], [a,k,3], [b,k,1]
        // and so on.
        for(int i=0;i<combinationCount;i++){
            for(int x=0;x<lists.size();x++){
                if(lists.get(x) instanceof List) {
                    List tempList = (List) lists.get(x);
                    int size = (int) listSizes.get(x);
                    int listIndex = (int) currentIndexes.get(x);

                    Object item = null;
                    try {
                        // If this get fails, the stack trace is printed and the item stays null.
                        item = tempList.get(listIndex);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (listIndex < size) {
                        if (ObjectUtils2.isWeekDayList(tempList)) {
                            item = DtWeekDay.WeekDays.getWeekDayByDayName((String) item).getIntegerValue();
                        } else if (ObjectUtils2.isUserList(tempList)) {
                            // The flag is shared across the whole row and across rows, and each
                            // read of a user list flips it. With one user list, a row takes the id
                            // and its repeat takes the name.
                            if (!objectChanged) {
                                //when iteration number is odd we take id from the user table
                                //when iteration number is even we take name from the user table
                                item = ((HashMap) item).get("id").toString().toUpperCase();
                                objectChanged = true;
                            } else {
                                item = ((HashMap) item).get("name").toString().toUpperCase();
                                objectChanged = false;
                            }

                        } else if (ObjectUtils2.isEmailList(tempList)) {
                            item = ((HashMap) item).get("email").toString().toUpperCase();
                        } else if (ObjectUtils2.isIbanList(tempList)) {
                            item = ((HashMap) item).get("iban").toString().toUpperCase();
                        }
                        current.add(x, item);
                    } else {
                        currentIndexes.put(x, 0);
                    }

                }
                else{
                    current.add(x, lists.get(x));
                }
            }

            results.add(current);
            // The indexes advance only after the name row, so both rows of a user entry
            // come from the same entry.
            if (!objectChanged) {
                advanceIndexes();
            }
            current = new ArrayList();
            if (objectChanged) {
                // Undoing the increment repeats the same combination once more for the name row.
                // So when a user list is present, each combination yields two rows.
                i--;
            }
        }

        return results;
    }

    private void advanceIndexes() {
        // Walks the positions from last to first. An index still below its size is incremented and
        // the walk stops; an index that reaches its size wraps to 0 and carries left. With sizes 2
        // and 3, [0,2] becomes [1,0], and [1,2] wraps to [0,0].
        for (int x = lists.size() - 1; x >= 0; x--) {
            if (currentIndexes.containsKey(x)) {
                int next = (int) currentIndexes.get(x) + 1;
                if (next < (int) listSizes.get(x)) {
                    currentIndexes.put(x, next);
                    return;
                }
                currentIndexes.put(x, 0);
            }
        }
    }
}

/*
 * Holds a list of items that starts empty and can be replaced through its setter.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class ItemList {
    private List items=new ArrayList();

    public ItemList() {
    }

    public void setItems(List items) {
        this.items = items;
    }
}

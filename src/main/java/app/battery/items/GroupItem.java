/*
 * A titled node in the list hierarchy that holds child items. The constructor points each child
 * GroupItem's parent back at itself, so getParent walks upward and returns null at the top.
 */
package app.battery.items;

import java.util.ArrayList;
import java.util.List;

public class GroupItem implements ListItem {

    private List<ListItem> items = new ArrayList<>(30);
    private String title;
    private int icon;
    private GroupItem parent;
    private boolean expandable;

    public GroupItem(String title, int icon, List<ListItem> items, boolean expandable) {
        this.title = title;
        this.icon = icon;
        // The caller's list is kept by reference and replaces the initial empty list.
        this.items = items;
        this.expandable = expandable;
        for (ListItem item : items) {
            if (item instanceof GroupItem) {
                ((GroupItem) item).parent = this;
            }
        }
    }

    public List<ListItem> getItems() {
        return items;
    }

    public GroupItem getParent() {
        return parent;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int getIcon() {
        return icon;
    }

}

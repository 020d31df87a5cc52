/*
 * The common contract of every list row: a title and an icon resource, with 0 meaning none.
 */
package app.battery.items;

public interface ListItem {

    CharSequence getTitle();

    int getIcon();
}

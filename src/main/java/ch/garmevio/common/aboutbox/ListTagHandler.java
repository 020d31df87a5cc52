/*
 * Handles ul, ol and li for Html.fromHtml so that nested lists get indents, bullets and numbers.
 * Opening list tags push onto tagStack, and ol also pushes a counter starting at 1 onto
 * orderStack. An opening li puts a zero-width marker span at the end of the output. The closing li
 * finds the latest marker of that kind and replaces it with margin spans covering the item's text.
 * The depth of tagStack sets each item's indent, so list tags must be balanced and every li must
 * sit inside a list.
 */
package ch.garmevio.common.aboutbox;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

import ch.garmevio.common.tools.Tools;

import java.util.Stack;

import org.xml.sax.XMLReader;

/**
 * Custom HTML TagHandler for formatting mutli-indented lists.
 */
public class ListTagHandler implements Html.TagHandler {

    private static final int indentPx = (int)Tools.dpToPx(10);
    private static final int indentStep = indentPx*2;
    private static final BulletSpan bulletSpan = new BulletSpan(indentPx);

    Stack<String> tagStack = new Stack<String>();
    Stack<Integer> orderStack = new Stack<Integer>();

    /**
     * Turns the latest marker into real spans running from the marker to the current end. An empty
     * item, whose marker sits at the end, just loses its marker and gets no spans.
     */
    private static void applySpan(Editable output, Class<?> spanClass, Object... newSpans) {
        int len = output.length();
        Object lastMark = findLastSpan(output, spanClass);
        int where = output.getSpanStart(lastMark);
        output.removeSpan(lastMark);

        if (where != len) {
            for (Object newSpan: newSpans) {
                output.setSpan(newSpan, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * The last span returned is taken as the most recent marker; when there is none of that kind,
     * null is returned.
     */
    private static Object findLastSpan(Spanned text, Class<?> kind) {
        Object[] objs = text.getSpans(0, text.length(), kind);
        return (objs.length == 0) ? null : objs[objs.length - 1];
    }

    private static void insertMarker(Editable output, Object marker) {
        int len = output.length();
        // A zero-length SPAN_MARK_MARK span stays at this position while the item's text is
        // appended after it.
        output.setSpan(marker, len, len, Spannable.SPAN_MARK_MARK);
    }

    private static class OrderedItemMarker {}

    private static class UnorderedItemMarker {}

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul")) {
            if (opening) {
                // handle <ul>
                tagStack.push(tag);
            } else {
                // handle </ul>
                tagStack.pop();
            }
        } else if (tag.equalsIgnoreCase("ol")) {
            if (opening) {
                // handle <ol>
                tagStack.push(tag);
                // Each ol has its own counter starting at 1, so a nested ol counts from 1 and the
                // outer count carries on after it closes.
                orderStack.push(1).toString();
            } else {
                tagStack.pop();
                orderStack.pop().toString();
            }
        } else if (tag.equalsIgnoreCase("li")) {
            if (opening) {
                // handle <li>
                if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                    output.append("\n");
                }

                String parentTag = tagStack.peek();
                if (parentTag.equalsIgnoreCase("ol")) {
                    insertMarker(output, new OrderedItemMarker());
                    // Example: with the counter at 3, this writes "3. " and stores 4 for the next
                    // item.
                    output.append(orderStack.peek().toString() + ". ");
                    orderStack.push(orderStack.pop() + 1);
                } else if (parentTag.equalsIgnoreCase("ul")) {
                    insertMarker(output, new UnorderedItemMarker());
                }
            } else {
                // handle </li>
                if (tagStack.peek().equalsIgnoreCase("ul")) {
                    if (output.charAt(output.length() - 1) != '\n') {
                        output.append("\n");
                    }

                    // Example with indentPx 10, bullet radius 2 and indentStep 20: a top-level ul
                    // item gets BulletSpan(10) and a 20 px standard margin; at depth 2 it gets
                    // BulletSpan(10 - 14) = -4 and 40; at depth 3 it gets -4 - 40 = -44 and 60.
                    int margin = indentPx;
                    if (tagStack.size() > 1) {
                        margin -= bulletSpan.getLeadingMargin(true);
                        if (tagStack.size() > 2) {
                            // This is a nested list, so keep the new indent, like normal
                            margin -= (tagStack.size() - 1) * indentStep;
                        }
                    }

                    applySpan(
                            output,
                            UnorderedItemMarker.class,
                            new LeadingMarginSpan.Standard(
                                    indentStep * (tagStack.size())),
                            new BulletSpan(margin));

                } else if (tagStack.peek().equalsIgnoreCase("ol")) {
                    if (output.charAt(output.length() - 1) != '\n') {
                        output.append("\n");
                    }

                    // With indentStep 20, a top-level ol item gets a margin of 0, and an ol at any
                    // deeper level gets 20, because from depth 3 on the subtraction cancels the
                    // extra depth.
                    int margin = indentStep * (tagStack.size() - 1);
                    if (tagStack.size() > 2) {
                        // This is a nested list, so keep the new indent
                        margin -= (tagStack.size() - 2) * indentStep;
                    }

                    applySpan(
                            output,
                            OrderedItemMarker.class,
                            new LeadingMarginSpan.Standard(margin));
                }
            }
        } else {
            if (opening) {
                String errorMessage = "Found an unsupported tag " + tag;
            }
        }
    }
}

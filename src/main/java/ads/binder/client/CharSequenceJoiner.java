/*
 * Joins items into a StringBuilder with a separator between neighbours and converts each item to
 * text on the way; appendJoined just passes on the Iterable's iterator.
 */
package ads.binder.client;

import java.io.IOException;
import java.util.Iterator;
import java.util.Objects;

public abstract class CharSequenceJoiner {
    public static final StringBuilder appendJoined(StringBuilder sb, Iterable<?> iterable, String separator) {
        appendJoinedIterator(sb, iterable.iterator(), separator);
        return sb;
    }

    public static final StringBuilder appendJoinedIterator(StringBuilder sb, Iterator<?> it, String str) {
        Appendable appendable = sb;
        try {
            // The separator is written only between items, so [a, b, c] with ", " gives "a, b, c",
            // and an empty iterator appends nothing.
            if (it.hasNext()) {
                appendable.append(toCharSequence(it.next()));
                while (it.hasNext()) {
                    appendable.append(str);
                    appendable.append(toCharSequence(it.next()));
                }
            }
            return sb;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static final CharSequence toCharSequence(Object obj) {
        // A null item throws NullPointerException partway through, after earlier items have
        // already been appended.
        Objects.requireNonNull(obj);
        return obj instanceof CharSequence ? (CharSequence) obj : obj.toString();
    }
}

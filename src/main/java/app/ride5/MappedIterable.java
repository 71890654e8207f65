package app.ride5;

import java.util.Iterator;

/**
 * Kind 0 turns each element into an Integer through intValue, which drops any fraction. Other
 * kinds pass elements through unchanged. sourceIterator() returns the plain source iterator for every
 * kind, so mapping happens only through keyOf.
 */
public final class MappedIterable implements kotlin.collections.Grouping {
    
    public final Iterable source;
    public final int kind;

    public MappedIterable(Iterable source, int kind) {
        this.kind = kind;
        this.source = source;
    }

    public final Object keyOf(Object element) {
        switch (this.kind) {
            case 0: return Integer.valueOf(((Number) element).intValue());
            default: return element;
        }
    }

    public final Iterator sourceIterator() {
        switch (this.kind) {
            case 0: return this.source.iterator();
            default: return this.source.iterator();
        }
    }
}

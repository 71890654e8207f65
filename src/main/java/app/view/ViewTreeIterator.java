/*
 * Iterates in one of two modes. Mode 0 walks a view tree depth first, returning each view before
 * its children and keeping an explicit stack of the sibling iterators it has descended from. Mode
 * 1 returns sequence.c applied to each element of the iterator taken from sequence.b.
 */
package app.view;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

public final class ViewTreeIterator implements Iterator, g4.a_2 {
    public final int mode;
    // Mode 0: stack of parent iterators; mode 1: the mapped sequence.
    public final Object source;
    /**
     * In mode 0 this is the current level, and next leaves it positioned so that hasNext can
     * answer for the whole walk.
     */
    public Iterator iterator;

    public ViewTreeIterator(ViewChildrenIterator iterator) {
        this.mode = 0;
        this.source = new ArrayList();
        this.iterator = iterator;
    }

    public ViewTreeIterator(n4.e_2 sequence) {
        this.mode = 1;
        this.source = sequence;
        this.iterator = ((n4.g_2)sequence.b).iterator();
    }

    public boolean hasNext() {
        switch (this.mode) {
            case 0: {
                return this.iterator.hasNext();
            }
            default: {
                return this.iterator.hasNext();
            }
        }
    }

    public Object next() {
        switch (this.mode) {
            case 0: {
                View view = (View)this.iterator.next();
                boolean isGroup = view instanceof ViewGroup;
                ViewChildrenIterator children = null;
                ViewGroup group = (ViewGroup)(isGroup ? view : null);
                if (group != null) {
                    children = new ViewChildrenIterator(group, 0);
                }
                ArrayList stack = (ArrayList)this.source;
                // A group with no children counts as a leaf and is not pushed.
                if (children != null && children.hasNext()) {
                    // Descend into the group and remember where to resume.
                    stack.add(this.iterator);
                    this.iterator = children;
                } else {
                    // Climb back up until a parent level still has views left.
                    while (!this.iterator.hasNext() && !stack.isEmpty()) {
                        // This is done here rather than in hasNext, so hasNext only needs to check
                        // the current iterator. For example, starting from [A], where A's children
                        // iterator yields B then D and B's yields C, the order is A, B, C, D.
                        this.iterator = (Iterator)S3.l_2.q0(stack);
                        S3.q_2.b0(stack);
                    }
                }
                return view;
            }
        }
        return ((n4.e_2)this.source).c.invoke(this.iterator.next());
    }

    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}

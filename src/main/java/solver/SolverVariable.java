/*
 * A variable of a linear system that keeps an identity-based list of the ArrayRow objects
 * registered with it, stored in rows with rowCount live entries. addRow and removeRow maintain
 * that list. updateValue and removeFromSystem each call back into every listed row and then empty
 * the list. reset returns the object to a blank, reusable state, and variables order by id.
 */
package solver;

import java.util.Arrays;

public final class SolverVariable implements Comparable {
    public float constant;
    public int id;
    public int index;
    public boolean isNew;
    public final float[] sourceVector;
    public final float[] strength;
    public int type;
    public int kind;
    public ArrayRow[] rows;
    public int rowCount;
    public int pivotCount;
    public boolean inUse;

    public SolverVariable(int kind) {
        this.id = -1;
        this.index = -1;
        this.type = 0;
        this.isNew = false;
        this.strength = new float[9];
        this.sourceVector = new float[9];
        // Starts with room for 16 rows, and addRow doubles the array when it is full.
        this.rows = new ArrayRow[16];
        this.rowCount = 0;
        this.pivotCount = 0;
        this.kind = kind;
    }

    public final void addRow(ArrayRow arrayRow) {
        // Rows are compared by identity, so adding a row that is already listed does nothing.
        int i = 0;
        while (i < this.rowCount) {
            if (this.rows[i] != arrayRow) {
                i += 1;
            } else {
                return;
            }
        }

        ArrayRow[] thisArray = this.rows;
        // Growth happens when rowCount reaches the array length; for example, the 17th distinct
        // row grows the array from 16 slots to 32.
        if (thisArray.length <= this.rowCount) {
            this.rows = Arrays.copyOf(thisArray, thisArray.length * 2);
        }

        thisArray = this.rows;
        i = this.rowCount;
        thisArray[i] = arrayRow;
        this.rowCount = i + 1;
    }

    public final void removeRow(ArrayRow arrayRow) {
        int count = this.rowCount;
        for (int i = 0; i < count; i++) {
            // Only the first identical entry is removed, and a row that is not listed leaves
            // everything unchanged.
            if (this.rows[i] == arrayRow) {
                int position = i;

                // shift the following rows one slot to the left
                while (true) {
                    int last = count - 1;
                    if (position >= last) {
                        this.rowCount--;
                        return;
                    }
                    ArrayRow[] rowArray = this.rows;
                    int next = position + 1;
                    rowArray[position] = rowArray[next];
                    position = next;
                }
            }
        }
    }

    public final void reset() {
        // Sets kind to 5 and type to 0, whatever the constructor was given.
        this.kind = 5;
        this.type = 0;
        this.id = -1;
        this.index = -1;
        this.constant = 0.0F;
        this.isNew = false;

        int count = this.rowCount;
        // Nulling the used slots drops this variable's references to those rows.
        for (int i = 0; i < count; i++) {
            this.rows[i] = null;
        }

        this.rowCount = 0;
        this.pivotCount = 0;
        this.inUse = false;
        Arrays.fill(this.sourceVector, 0.0F);
    }

    @Override
    public final int compareTo(Object o) {
        // Ordering uses id alone, so two variables with the same id compare as 0.
        return this.id - ((SolverVariable) o).id;
    }

    public final void updateValue(LinearSystem linearSystem, float value) {
        this.constant = value;
        this.isNew = true;
        // rowCount is read before the loop, so the loop covers exactly the rows held on entry.
        int count = this.rowCount;
        this.index = -1;

        for (int i = 0; i < count; ++i) {
            this.rows[i].updateFromSystem(linearSystem, this, false);
        }

        // The list is emptied after the callbacks by resetting the count; the slots are not
        // nulled, so only rowCount marks them unused.
        this.rowCount = 0;
    }

    public final void removeFromSystem(LinearSystem linearSystem, ArrayRow other) {
        int count = this.rowCount;

        for (int i = 0; i < count; ++i) {
            this.rows[i].updateFromRow(linearSystem, other, false);
        }

        this.rowCount = 0;
    }

    @Override
    public final String toString() {
        // Prints only the id, which is -1 until something sets it.
        return "" + this.id;
    }
}

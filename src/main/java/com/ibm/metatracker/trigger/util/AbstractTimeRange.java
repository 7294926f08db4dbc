package com.ibm.metatracker.trigger.util;

/*
 * A class which defines a range of times, which may or may not be valid.
 */
abstract class AbstractTimeRange {
    protected int type;

    AbstractTimeRange(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }
    
    /**
     * Subclasses report whether every value is accepted and give the bounds a search resets to.
     */
    public abstract boolean isDontCare();
    public abstract int getMin();
    public abstract int getMax();
    public abstract boolean isValidValue(int val);

    /*
     * Return the next valid value > than 'currentVal', or -1 if there is none.
     */
    protected abstract int getNextValid(int currentVal);
}

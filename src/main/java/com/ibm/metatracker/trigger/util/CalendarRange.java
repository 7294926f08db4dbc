package com.ibm.metatracker.trigger.util;

/*
 * A class which defines a range of times, which may or may not be valid.
 * Examples: minutes, hours, days, months
 */
class CalendarRange extends AbstractTimeRange {
    /*
     * An ordered array of valid values.
     */
    int[] validValues;
    int min;
    int max;
    boolean isDontCare;

    CalendarRange(int type) {
        super(type);
        // Starts as don't-care with no value list, so isValidValue accepts anything until setRange
        // supplies values.
        this.setRange(-1, Integer.MAX_VALUE, true, null);
    }

    /*
     * set the field range.
     */
    void setRange(int min, int max, boolean isDontCare, int[] validValues) {
        this.min = min;
        this.max = max;
        this.validValues = validValues;
        this.isDontCare = isDontCare;
    }
    
    public boolean isDontCare() {
        return this.isDontCare;
    }
    
    public int getMin() {
        return this.min;
    }
    
    public int getMax() {
        return this.max;
    }
    
    public boolean isValidValue(int val) {
        if (isDontCare())
            return true;
        // Reached only when not don't-care, so validValues must then be non-null.
        for (int v: this.validValues) {
            if (v == val)
                return true;
        }
        return false;
    }
    
    /*
     * Return the next valid value > than 'currentVal', or -1 if there is none.
     */
    protected int getNextValid(int currentVal) {
        // Relies on ascending order: the first value above currentVal is the smallest one. For
        // {0,30}, 15 gives 30 and 30 gives -1.
        for (int i = 0; i < validValues.length; i++) {            
            if (currentVal < validValues[i])
                return validValues[i];
        }
        return -1;
    }
}

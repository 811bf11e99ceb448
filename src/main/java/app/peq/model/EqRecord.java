/*
 * Two public mutable fields with no checks; callers fill and read them directly.
 */
package app.peq.model;

/**
 * One record of the EQ record list: its category (101..104 for the custom slots, otherwise its
 * 1-based position in the list) and, for a custom record, its slot 0..3.
 */
public class EqRecord {
    public int categoryId;
    public int uiIndex;
}

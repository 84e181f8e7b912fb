package com.torlenex.android.ezgps.osgrid;

import java.util.Locale;

/**
 * A place on the Ordnance Survey National Grid: easting and northing in metres from the grid's
 * false origin, written as two letters for the 100 km square and the offsets within it.
 */
public class GridReference {

    /** How many digits a formatted reference gives, for easting and northing together. */
    public enum Precision {
        /**
         * Five digits each gives whole metres: the divisor is 10^(5 - 5) = 1.
         */
        TEN_DIGITS(5);

        final int digitsEach;

        Precision(int digitsEach) {
            this.digitsEach = digitsEach;
        }
    }

    // The grid's letters, 500 km squares and 100 km squares alike, each row from west to east,
    // the rows from south to north (no I).
    private static final String[] LETTER_ROWS = {"VWXYZ", "QRSTU", "LMNOP", "FGHJK", "ABCDE"};

    private final double easting;
    private final double northing;

    /** Throws IllegalArgumentException outside the grid's 700 km by 1300 km. */
    GridReference(double easting, double northing) {
        // The negated form also refuses NaN, since every comparison with NaN is false.
        if (!(easting >= 0 && easting < 700000 && northing >= 0 && northing < 1300000)) {
            throw new IllegalArgumentException("Outside the OS National Grid: " + easting + ", " + northing);
        }
        this.easting = easting;
        this.northing = northing;
    }

    public double getEasting() {
        return easting;
    }

    public double getNorthing() {
        return northing;
    }

    /**
     * The reference as "TQ 30012 80415": square letters, then easting and northing within the
     * square, each cut (not rounded) to the precision.
     */
    public String format(Precision precision) {
        // The cast truncates toward zero. The values here are never negative, so this floors them.
        int east = (int) easting;
        int north = (int) northing;
        // The grid's false origin lies in the 500 km square S, two columns east and one row
        // north in the letter table.
        char square = LETTER_ROWS[north / 500000 + 1].charAt(east / 500000 + 2);
        // Each 500 km square holds 5 by 5 squares of 100 km. For example, 530591, 179571 gives
        // square row 1, column 3 = T and sub-square row 1, column 0 = Q.
        char subSquare = LETTER_ROWS[north / 100000 % 5].charAt(east / 100000 % 5);
        // With fewer digits, the lowest digits are cut off, not rounded.
        int divisor = (int) Math.pow(10, 5 - precision.digitsEach);
        String digits = "%0" + precision.digitsEach + "d";
        return String.format(Locale.US, "%c%c " + digits + " " + digits, square, subSquare,
                east % 100000 / divisor, north % 100000 / divisor);
    }
}

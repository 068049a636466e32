/*
 * Checks that VersionComparator orders versions numerically by dotted part and accepts only digits
 * separated by single dots as strictly numeric.
 */
package gt.asistec.toolbox.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VersionComparatorTest {

    @Test
    void dottedNumericOrder() {
        assertTrue(VersionComparator.isNewer("1.10.0", "1.9.9"));
        assertTrue(VersionComparator.isNewer("2.0.1", "2.0"));
        assertTrue(VersionComparator.isNewer("1.0.0", "0.0.0-dev"));
        // The 20-digit first part is larger than Long.MAX_VALUE, about 9.22e18, and must still
        // compare as the bigger number.
        assertTrue(VersionComparator.isNewer("10000000000000000000.1", "9.1"));
        // Trailing zero parts and leading zeros do not make a version newer: 1.0 equals 1.0.0, and
        // 1.02 equals 1.2.
        assertFalse(VersionComparator.isNewer("1.0", "1.0.0"));
        assertFalse(VersionComparator.isNewer("1.02", "1.2"));
        // Parts compare as numbers, not as text, so 9 is smaller than 10.
        assertFalse(VersionComparator.isNewer("1.9", "1.10"));
    }

    @Test
    void strictlyNumericMeansDigitsAndDotsOnly() {
        assertTrue(VersionComparator.isStrictlyNumeric("3.14.0"));
        // null is included, and String.valueOf turns it into a printable assertion message.
        for (String v : new String[] {"1.0-beta", "1..2", ".1", "1.", "", "v1", null}) {
            assertFalse(VersionComparator.isStrictlyNumeric(v), String.valueOf(v));
        }
    }
}

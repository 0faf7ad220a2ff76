/*
 * Checks ByteTableHolder.table's length and five sampled bytes, including the last.
 */
package com.midavel.huanghuatanceqi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteTableHolderTest {
    @Test
    public void tableHoldsTheGivenBytes() {
        byte[] table = ByteTableHolder.table;
        assertEquals(6144, table.length);
        // Masking with 0xFF reads each signed byte as 0 to 255.
        assertEquals(85, table[0] & 0xFF);
        assertEquals(153, table[1] & 0xFF);
        assertEquals(223, table[6] & 0xFF);
        assertEquals(250, table[6141] & 0xFF);
        assertEquals(63, table[6143] & 0xFF);
    }
}

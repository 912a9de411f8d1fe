// Stands in for the maker's library (com.pax.commonlib), which is not to be had here: just the
// members that BaiFuTong and BaiFuTongException call.
package com.pax.commonlib.convert;

import java.util.HexFormat;

public class Convert {

    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    private Convert() {
    }

    /** Bytes to hex text. */
    public static String bcd2Str(byte[] b) {
        return HEX.formatHex(b);
    }

    /** Hex text back to bytes. */
    public static byte[] str2Bcd(String str) {
        return HEX.parseHex(str);
    }

    /** Two bytes at offset, high byte first. */
    public static short byteArray2Short(byte[] b, int offset) {
        return (short) ((b[offset] & 0xff) << 8 | (b[offset + 1] & 0xff));
    }
}

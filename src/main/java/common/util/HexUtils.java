/*
 * Formats bytes as two-digit uppercase hex pairs joined by a separator.
 */
package common.util;

public class HexUtils {
    // "" for null, e.g. toHex({1, -1}, ":") = "01:FF"
    public static String toHex(byte[] data, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; data != null && i < data.length; i++) {
            // Masking with 0xff gives 0..255, so -1 prints FF and not a sign-extended value.
            sb.append(i > 0 ? separator : "").append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }
}

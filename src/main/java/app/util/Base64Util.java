/*
 * Converts between byte arrays and standard Base64 text with '=' padding. decode hands the
 * string's bytes to decodeBytes, which first rewrites each character as its 6-bit value and then
 * packs each four values into three bytes. encode packs three bytes into four 6-bit values first
 * and maps them to characters afterwards.
 */
package app.util;

public class Base64Util {
    public static final byte[] decode(String base64String) {
        if (base64String == null) {
            return null;
        }
        return decodeBytes(base64String.getBytes());
    }

    /**
     * Expects a length that is a multiple of four and overwrites the caller's array with 6-bit
     * values. An empty array throws ArrayIndexOutOfBoundsException in the padding scan.
     */
    public static final byte[] decodeBytes(byte[] base64Bytes) {
        int length = base64Bytes.length;
        // skip trailing '=' padding
        while (base64Bytes[length - 1] == 61) {
            length--;
        }
        // Three bytes per group of four, minus one per '=': "TWE=" gives 3 - 4 / 4 = 2 bytes,
        // "TWFu" gives 4 - 1 = 3.
        int decodedLength = length - (base64Bytes.length / 4);
        byte[] decoded = new byte[decodedLength];
        int out = 0;
        // map Base64 characters to their 6-bit values
        for (int i = 0; i < base64Bytes.length; i++) {
            // '=' becomes 0 so padded slots decode as zero bits; bytes outside the alphabet are
            // left as they are.
            if (base64Bytes[i] == 61) {
                base64Bytes[i] = 0;
            } else if (base64Bytes[i] == 47) {
                base64Bytes[i] = 63;
            } else if (base64Bytes[i] == 43) {
                base64Bytes[i] = 62;
            } else if (base64Bytes[i] >= 48 && base64Bytes[i] <= 57) {
                base64Bytes[i] = (byte) (base64Bytes[i] + 4);
            } else if (base64Bytes[i] >= 97 && base64Bytes[i] <= 122) {
                base64Bytes[i] = (byte) (base64Bytes[i] - 71);
            } else if (base64Bytes[i] >= 65 && base64Bytes[i] <= 90) {
                base64Bytes[i] = (byte) (base64Bytes[i] - 65);
            }
        }
        int src = 0;
        // Stops before a group that would overrun. For "TWE=", decodedLength is 2, so the loop is
        // skipped and the two checks below write bytes 0 and 1.
        while (out < decodedLength - 2) {
            decoded[out] = (byte) (((base64Bytes[src] << 2) & 255) | ((base64Bytes[src + 1] >>> 4) & 3));
            decoded[out + 1] = (byte) (((base64Bytes[src + 1] << 4) & 255) | ((base64Bytes[src + 2] >>> 2) & 15));
            decoded[out + 2] = (byte) (((base64Bytes[src + 2] << 6) & 255) | (base64Bytes[src + 3] & 63));
            src += 4;
            out += 3;
        }
        if (out < decodedLength) {
            decoded[out] = (byte) (((base64Bytes[src] << 2) & 255) | ((base64Bytes[src + 1] >>> 4) & 3));
        }
        int next = out + 1;
        if (next < decodedLength) {
            decoded[next] = (byte) (((base64Bytes[src + 1] << 4) & 255) | ((base64Bytes[src + 2] >>> 2) & 15));
        }
        return decoded;
    }

    public static final String encode(byte[] array) {
        if (array == null) {
            return null;
        }
        // Two zero bytes let the last group read j + 1 and j + 2. (n + 2) / 3 is n / 3 rounded up,
        // so n = 1 gives 4 characters and n = 4 gives 8.
        int paddedLength = array.length + 2;
        byte[] padded = new byte[paddedLength];
        System.arraycopy(array, 0, padded, 0, array.length);
        int outputLength = paddedLength / 3 * 4;
        byte[] output = new byte[outputLength];
        for (int j = 0, k = 0; j < array.length; j += 3, k += 4) {
            output[k] = (byte) ((padded[j] >>> 2) & 63);
            output[k + 1] = (byte) (((padded[j + 1] >>> 4) & 15) | ((padded[j] << 4) & 63));
            output[k + 2] = (byte) (((padded[j + 1] << 2) & 63) | ((padded[j + 2] >>> 6) & 3));
            output[k + 3] = (byte) (padded[j + 2] & 63);
        }
        // map 6-bit values to the Base64 alphabet
        for (int index = 0; index < outputLength; index++) {
            if (output[index] < 26) {
                output[index] = (byte) (output[index] + 65);
            } else if (output[index] < 52) {
                output[index] = (byte) (output[index] + 97 - 26);
            } else if (output[index] < 62) {
                output[index] = (byte) (output[index] + 48 - 52);
            } else if (output[index] < 63) {
                output[index] = 43;
            } else {
                output[index] = 47;
            }
        }
        // overwrite the unused tail with '=' padding
        for (int index = outputLength - 1; index > (array.length * 4) / 3; index--) {
            output[index] = 61;
        }
        return new String(output);
    }
}

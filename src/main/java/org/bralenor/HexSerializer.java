package org.bralenor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializes and deserializes an object using Java's ObjectOutputStream, but produces an ASCII string as
 * output instead of a binary object: every 4 bits become one letter from 'a' to 'p'.
 */
public final class HexSerializer {

    /**
     * Serializes the given object and outputs the serialized data as a string of ASCII characters
     * 
     * @param obj
     *            object to serialize
     * 
     * @return two letters from 'a' to 'p' per serialized byte, or an empty string for null
     * 
     * @throws IOException
     *             if serialization fails.
     */
    public static String serializeToHex(Serializable obj) throws IOException {
        if (obj == null) {
            return "";
        }
        // Serialize
        String serialized = null;
        try {
            ByteArrayOutputStream byteOStream = new ByteArrayOutputStream();
            ObjectOutputStream stream2 = new ObjectOutputStream(byteOStream);
            stream2.writeObject(obj);
            // Closing flushes the object stream, so the byte array below is complete.
            stream2.close();
            serialized = bytesToHex(byteOStream.toByteArray());
        } catch (Exception e) {
            // The original exception's message and cause are kept, but the exception itself is not
            // chained.
            throw new IOException(e.getMessage(), e.getCause());
        }
        return serialized;
    }

    /**
     * Converts a serialized object in string format to a real object
     * 
     * @param str
     *            serialized object
     * 
     * @return the actual object, or null for a null or empty string
     * 
     * @throws IOException
     *             failed to deserialize
     */
    public static Object deserializeFromHex(String str) throws IOException {
        // An empty string maps back to null, mirroring how serializeToHex turns null into "".
        if (str == null || str.length() == 0) {
            return null;
        }
        // Deserialize
        try {
            ByteArrayInputStream byteIStream = new ByteArrayInputStream(hexToBytes(str));
            ObjectInputStream inputStream2 = new ObjectInputStream(byteIStream);
            return inputStream2.readObject();
        } catch (Exception e1) {
            throw new IOException(e1.getMessage(), e1.getCause());
        }
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // High nibble first; masking with 0xF drops sign extension. Byte 60 (0x3C) becomes
            // "dm", and -1 becomes "pp".
            sb.append((char) (((bytes[i] >> 4) & 0xF) + ('a')));
            sb.append((char) (((bytes[i]) & 0xF) + ('a')));
        }
        return sb.toString();
    }

    private static byte[] hexToBytes(String str) {
        // Expects an even number of letters from 'a' to 'p'. With an odd length, charAt(i + 1)
        // throws, and deserializeFromHex reports that as an IOException.
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i += 2) {
            char c = str.charAt(i);
            bytes[i / 2] = (byte) ((c - 'a') << 4);
            c = str.charAt(i + 1);
            // Adds the low nibble to the shifted high one: "dm" gives 3 << 4 = 48, plus 12, so 60.
            bytes[i / 2] += (byte) ((c - 'a') + 0);
        }
        return bytes;
    }
}

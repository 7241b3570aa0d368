/*
 * Byte-level helpers for host connection: AES-128 counter mode over char arrays holding byte
 * values, a Base64-plus-XOR encoding of stored config fields, packet inversion and reordering,
 * host:port parsing into a packed IPv4 int, and small buffer utilities. expandKey must fill an
 * AesCtrContext before ctrProcess uses it, and ctrProcess then advances that context's counter
 * from call to call.
 */
package app.browse;

import android.util.Base64;

import kotlin.text.Charsets;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Miscellaneous helpers used during host connection.
 */
public abstract class NetUtils {

    /**
     * Substitution table read by SubBytes and SubWord; every index must be 0 to 255, which holds
     * as long as the key, nonce and counter entries are bytes.
     */
    public static final char[] sBox = {
        0x63, 0x7c, 0x77, 0x7b, 0xf2, 0x6b, 0x6f, 0xc5, 0x30, 0x01, 0x67, 0x2b, 0xfe, 0xd7, 0xab, 0x76,
        0xca, 0x82, 0xc9, 0x7d, 0xfa, 0x59, 0x47, 0xf0, 0xad, 0xd4, 0xa2, 0xaf, 0x9c, 0xa4, 0x72, 0xc0,
        0xb7, 0xfd, 0x93, 0x26, 0x36, 0x3f, 0xf7, 0xcc, 0x34, 0xa5, 0xe5, 0xf1, 0x71, 0xd8, 0x31, 0x15,
        0x04, 0xc7, 0x23, 0xc3, 0x18, 0x96, 0x05, 0x9a, 0x07, 0x12, 0x80, 0xe2, 0xeb, 0x27, 0xb2, 0x75,
        0x09, 0x83, 0x2c, 0x1a, 0x1b, 0x6e, 0x5a, 0xa0, 0x52, 0x3b, 0xd6, 0xb3, 0x29, 0xe3, 0x2f, 0x84,
        0x53, 0xd1, 0x00, 0xed, 0x20, 0xfc, 0xb1, 0x5b, 0x6a, 0xcb, 0xbe, 0x39, 0x4a, 0x4c, 0x58, 0xcf,
        0xd0, 0xef, 0xaa, 0xfb, 0x43, 0x4d, 0x33, 0x85, 0x45, 0xf9, 0x02, 0x7f, 0x50, 0x3c, 0x9f, 0xa8,
        0x51, 0xa3, 0x40, 0x8f, 0x92, 0x9d, 0x38, 0xf5, 0xbc, 0xb6, 0xda, 0x21, 0x10, 0xff, 0xf3, 0xd2,
        0xcd, 0x0c, 0x13, 0xec, 0x5f, 0x97, 0x44, 0x17, 0xc4, 0xa7, 0x7e, 0x3d, 0x64, 0x5d, 0x19, 0x73,
        0x60, 0x81, 0x4f, 0xdc, 0x22, 0x2a, 0x90, 0x88, 0x46, 0xee, 0xb8, 0x14, 0xde, 0x5e, 0x0b, 0xdb,
        0xe0, 0x32, 0x3a, 0x0a, 0x49, 0x06, 0x24, 0x5c, 0xc2, 0xd3, 0xac, 0x62, 0x91, 0x95, 0xe4, 0x79,
        0xe7, 0xc8, 0x37, 0x6d, 0x8d, 0xd5, 0x4e, 0xa9, 0x6c, 0x56, 0xf4, 0xea, 0x65, 0x7a, 0xae, 0x08,
        0xba, 0x78, 0x25, 0x2e, 0x1c, 0xa6, 0xb4, 0xc6, 0xe8, 0xdd, 0x74, 0x1f, 0x4b, 0xbd, 0x8b, 0x8a,
        0x70, 0x3e, 0xb5, 0x66, 0x48, 0x03, 0xf6, 0x0e, 0x61, 0x35, 0x57, 0xb9, 0x86, 0xc1, 0x1d, 0x9e,
        0xe1, 0xf8, 0x98, 0x11, 0x69, 0xd9, 0x8e, 0x94, 0x9b, 0x1e, 0x87, 0xe9, 0xce, 0x55, 0x28, 0xdf,
        0x8c, 0xa1, 0x89, 0x0d, 0xbf, 0xe6, 0x42, 0x68, 0x41, 0x99, 0x2d, 0x0f, 0xb0, 0x54, 0xbb, 0x16
    };

    /**
     * Read only by expandKey, at index i / 4, which runs from 1 to 10.
     */
    public static final char[] roundConstants = {0x8d, 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80, 0x1b, 0x36};

    /**
     * XORs the 16 state bytes with the round-key bytes starting at round * 16; round 10 reads
     * entries 160 to 175.
     */
    public static void addRoundKey(int round, char[] state, char[] roundKeys) {
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                state[(row * 4) + col] = (char) (state[(row * 4) + col] ^ roundKeys[(round * 16) + (row * 4) + col]);
            }
        }
    }

    /**
     * XORs the first length entries of buffer, in place, with a keystream of encrypted counter
     * values, so the same call both encrypts and decrypts. Each call starts a fresh block: if
     * length is not a multiple of 16, the rest of the last block is dropped and the next call
     * begins at the next counter. A length of 0 changes nothing.
     */
    public static void ctrProcess(AesCtrContext cipherState, char[] buffer, int length) {
        char[] counter = cipherState.counter;
        int offset = 16;
        char[] temp = new char[16];
        for (int i = 0; i < length; i++) {
            // offset starts at 16, so byte 0 and every 16th byte after it make a new block.
            if (offset == 16) {
                // Generate a new keystream block by encrypting the counter
                System.arraycopy(counter, 0, temp, 0, 16);
                char[] roundKeys = cipherState.roundKeys;
                addRoundKey(0, temp, roundKeys);
                for (int round = 1; round < 10; round++) {
                    // SubBytes
                    for (int col = 0; col < 4; col++) {
                        for (int row = 0; row < 4; row++) {
                            temp[(row * 4) + col] = sBox[temp[(row * 4) + col]];
                        }
                    }
                    // ShiftRows
                    shiftRows(temp);
                    // MixColumns
                    for (int col = 0; col < 4; col++) {
                        // The state is column-major: column col is bytes col * 4 to col * 4 + 3,
                        // which is also why shiftRows moves bytes 1, 5, 9 and 13 together.
                        int c = col * 4;
                        char c0 = temp[c];
                        char c1 = temp[c + 1];
                        char c2 = temp[c + 2];
                        char c3 = temp[c + 3];
                        // Each column byte is saved first so that every output uses the unchanged
                        // column. Byte 0 becomes c0 ^ tmp ^ xtime(c0 ^ c1), where tmp is the XOR
                        // of all four bytes.
                        char tmp = (char) (c0 ^ c1 ^ c2 ^ c3);
                        char tm = (char) (c0 ^ c1);
                        tm = xtime(tm);
                        temp[c + 0] = (char) (temp[c + 0] ^ tm ^ tmp);
                        tm = (char) (c1 ^ c2);
                        tm = xtime(tm);
                        temp[c + 1] = (char) (temp[c + 1] ^ tm ^ tmp);
                        tm = (char) (c2 ^ c3);
                        tm = xtime(tm);
                        temp[c + 2] = (char) (temp[c + 2] ^ tm ^ tmp);
                        tm = (char) (c3 ^ c0);
                        tm = xtime(tm);
                        temp[c + 3] = (char) (temp[c + 3] ^ tm ^ tmp);
                    }
                    addRoundKey(round, temp, roundKeys);
                }
                // Final round (no MixColumns)
                for (int col = 0; col < 4; col++) {
                    for (int row = 0; row < 4; row++) {
                        temp[(row * 4) + col] = sBox[temp[(row * 4) + col]];
                    }
                }
                shiftRows(temp);
                addRoundKey(10, temp, roundKeys);
                offset = 0;
                // Increment the counter
                for (int j = 15; j >= 0; j--) {
                    if (counter[j] != 0xFF) {
                        counter[j] = (char) ((counter[j] + 1) & 0xFF);
                        break;
                    } else {
                        counter[j] = 0;
                    }
                }
            }
            buffer[i] = (char) (buffer[i] ^ temp[offset]);
            offset++;
        }
    }

    /**
     * Fills 176 round-key entries (44 four-byte words) from the first 16 key entries, then copies
     * 16 nonce entries into the counter; calling it again resets the counter.
     */
    public static void expandKey(AesCtrContext cipherState, char[] key, char[] nonce) {
        char[] roundKeys = cipherState.roundKeys;
        char[] temp = new char[4];
        // First key schedule round (copy key)
        for (int i = 0; i < 4; i++) {
            roundKeys[(i * 4) + 0] = key[(i * 4) + 0];
            roundKeys[(i * 4) + 1] = key[(i * 4) + 1];
            roundKeys[(i * 4) + 2] = key[(i * 4) + 2];
            roundKeys[(i * 4) + 3] = key[(i * 4) + 3];
        }
        // Generate remaining round keys
        for (int i = 4; i < 44; i++) {
            temp[0] = roundKeys[((i - 1) * 4) + 0];
            temp[1] = roundKeys[((i - 1) * 4) + 1];
            temp[2] = roundKeys[((i - 1) * 4) + 2];
            temp[3] = roundKeys[((i - 1) * 4) + 3];
            // Each new word is the word four back XOR the previous word; for every fourth word,
            // that previous word is first rotated, substituted and mixed with a round constant.
            if (i % 4 == 0) {
                // RotWord
                char first = temp[0];
                temp[0] = temp[1];
                temp[1] = temp[2];
                temp[2] = temp[3];
                temp[3] = first;
                // SubWord
                temp[0] = sBox[temp[0]];
                temp[1] = sBox[temp[1]];
                temp[2] = sBox[temp[2]];
                temp[3] = sBox[temp[3]];
                // Rcon
                temp[0] = (char) (temp[0] ^ roundConstants[i / 4]);
            }
            roundKeys[(i * 4) + 0] = (char) (roundKeys[((i - 4) * 4) + 0] ^ temp[0]);
            roundKeys[(i * 4) + 1] = (char) (roundKeys[((i - 4) * 4) + 1] ^ temp[1]);
            roundKeys[(i * 4) + 2] = (char) (roundKeys[((i - 4) * 4) + 2] ^ temp[2]);
            roundKeys[(i * 4) + 3] = (char) (roundKeys[((i - 4) * 4) + 3] ^ temp[3]);
        }
        System.arraycopy(nonce, 0, cipherState.counter, 0, 16);
    }

    /**
     * Reverses encodeField: it Base64-decodes, XORs each byte with 1 then 15 (together one XOR
     * with 14, so 0x4F gives 0x41), and reads the result as UTF-8.
     */
    public static String decodeField(String encoded) {
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ 1);
            bytes[i] = (byte) (bytes[i] ^ 15);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Only the seven listed keys are decoded into the new map.
     */
    public static HashMap decodeConfig(Map config) {
        HashMap map = new HashMap();
        map.put("Name", decodeField((String) config.get("Name")));
        map.put("PanelName", decodeField((String) config.get("PanelName")));
        map.put("IPAddress", decodeField((String) config.get("IPAddress")));
        map.put("PortNo", decodeField((String) config.get("PortNo")));
        map.put("Username", decodeField((String) config.get("Username")));
        map.put("Password", decodeField((String) config.get("Password")));
        map.put("Registerpassword", decodeField((String) config.get("Registerpassword")));
        return map;
    }

    /**
     * XORs each UTF-8 byte with 14 in two steps and Base64-encodes the result, so decodeField
     * gives the text back; a null text throws NullPointerException.
     */
    public static String encodeField(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ 15);
            bytes[i] = (byte) (bytes[i] ^ 1);
        }
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public static HashMap encodeConfig(Map config) {
        HashMap map = new HashMap();
        map.put("Name", encodeField((String) config.get("Name")));
        map.put("PanelName", encodeField((String) config.get("PanelName")));
        map.put("IPAddress", encodeField((String) config.get("IPAddress")));
        map.put("PortNo", encodeField((String) config.get("PortNo")));
        map.put("Username", encodeField((String) config.get("Username")));
        map.put("Password", encodeField((String) config.get("Password")));
        map.put("Registerpassword", encodeField((String) config.get("Registerpassword")));
        return map;
    }

    /**
     * Euclid's algorithm: gcd(12, 18) recurses through gcd(18, 12), gcd(12, 6) and gcd(6, 0) to
     * return 6.
     */
    public static long gcd(long a, long b) {
        if (b == 0) {
            return a;
        }
        return gcd(b, a % b);
    }

    /**
     * Reads hex flags from bytes 4 to 7. Mode 2 inverts every byte before that read and mode 1
     * after it, so both read the non-inverted flags; other modes do not invert. If flag bit 2 is
     * set, the bytes after the 16-byte header are reversed, which needs a length of at least 16.
     */
    public static void transformPacket(int mode, byte[] data, int length) {
        if (mode == 2) {
            for (int i = 0; i < length; i++) {
                data[i] = (byte) (data[i] ^ 255);
            }
        }
        String flagStr = new String(data, 4, 4, Charsets.UTF_8);
        int packetFlags;
        if (flagStr.length() == 0) {
            packetFlags = 0;
        } else {
            packetFlags = Integer.parseInt(flagStr, 16);
        }
        if (mode == 1) {
            for (int i = 0; i < length; i++) {
                data[i] = (byte) (data[i] ^ 255);
            }
        }
        // With length 20 and flags "0002", bytes 16 to 19 holding a, b, c, d become d, c, b, a.
        if ((packetFlags & 2) != 0) {
            byte[] temp = new byte[length];
            System.arraycopy(data, 0, temp, 0, 16);
            int remaining = length - 16;
            for (int i = 0; i < remaining; i++) {
                temp[i + 16] = data[(length - i) - 1];
            }
            System.arraycopy(temp, 0, data, 0, length);
        }
    }

    /**
     * Empty text gives 0; any other text that is not a decimal int throws.
     */
    public static int parseNumber(String s) {
        return s.length() == 0 ? 0 : Integer.parseInt(s);
    }

    /**
     * Row r (bytes r, r + 4, r + 8, r + 12) rotates left by r places: row 0 stays put and row 2
     * swaps two pairs.
     */
    public static void shiftRows(char[] state) {
        char t = state[1];
        state[1] = state[5];
        state[5] = state[9];
        state[9] = state[13];
        state[13] = t;
        t = state[2];
        state[2] = state[10];
        state[10] = t;
        t = state[6];
        state[6] = state[14];
        state[14] = t;
        t = state[3];
        state[3] = state[15];
        state[15] = state[11];
        state[11] = state[7];
        state[7] = t;
    }

    /**
     * Resolves address and packs its first four address bytes big-endian into an int; every
     * failure returns -1. With outPort, the text after the first colon must be 1 to 5 digits worth
     * at most 65535. It goes to outPort[0] (otherwise -1 stays there) and is cut off before
     * resolving. With a null outPort, the whole text is resolved.
     */
    public static int parseIpAddress(String address, int[] outPort) {
        Objects.requireNonNull(address);
        if (outPort != null) {
            outPort[0] = -1;
            char[] chars = address.toCharArray();
            int length = chars.length;
            int i = 0;
            loop0:
            while (true) {
                if (i < length) {
                    char chr = chars[i];
                    int i2 = i + 1;
                    if (chr == ':') {
                        address = new String(chars, 0, i);
                        if (i2 >= length) {
                            return -1;
                        }
                        String suffix = new String(chars, i2, chars.length - i2);
                        int suffixLen = suffix.length();
                        int j = 0;
                        while (j < suffixLen) {
                            char c = suffix.charAt(j);
                            int j2 = j + 1;
                            // ':' is the character right after '9', so only '0' to '9' pass.
                            if ('0' > c || c >= ':') {
                                return -1;
                            }
                            j = j2;
                        }
                        // More than five digits is past 65535, and may be past what an int holds.
                        int port = suffixLen > 5 ? 65536 : parseNumber(suffix);
                        if (port > 65535) {
                            // 0xFFFFFFFF is -1 as an int.
                            return 0xFFFFFFFF;
                        }
                        outPort[0] = port;
                        break loop0;
                    }
                    i = i2;
                } else {
                    break;
                }
            }
        }
        try {
            // May block on a DNS lookup; any exception, such as an unknown host, gives -1 below.
            InetAddress inetAddress = InetAddress.getByName(address);
            byte[] bytes = inetAddress.getAddress();
            String out0 = String.format("%02x", bytes[0]);
            String out1 = String.format("%02x", bytes[1]);
            String out2 = String.format("%02x", bytes[2]);
            String out3 = String.format("%02x", bytes[3]);
            long result = Long.parseLong(out0, 16) << 24;
            long result1 = result | (Long.parseLong(out1, 16) << 16);
            long result2 = result1 | (Long.parseLong(out2, 16) << 8);
            return (int) (result2 | Long.parseLong(out3, 16));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns the last non-empty IPv4 address found over all interfaces, or "" if there is none or
     * the interface list cannot be read.
     */
    public static String localIpv4Address() {
        try {
            String address = "";
            java.util.Enumeration<java.net.NetworkInterface> enumNetworkInterfaces = java.net.NetworkInterface.getNetworkInterfaces();
            while (enumNetworkInterfaces.hasMoreElements()) {
                java.util.Enumeration<java.net.InetAddress> enumInetAddresses = enumNetworkInterfaces.nextElement().getInetAddresses();
                while (enumInetAddresses.hasMoreElements()) {
                    java.net.InetAddress inetAddr = enumInetAddresses.nextElement();
                    if (inetAddr instanceof java.net.Inet4Address) {
                        String hostAddr = inetAddr.getHostAddress();
                        Objects.requireNonNull(hostAddr);
                        if (!hostAddr.equals("")) {
                            address = hostAddr;
                        }
                    }
                }
            }
            return address;
        } catch (java.net.SocketException e) {
            return "";
        }
    }

    /**
     * Gives "" instead of throwing when index is past the end.
     */
    public static String getField(String[] parts, int index) {
        return index < parts.length ? parts[index] : "";
    }

    /**
     * Copies text's UTF-8 bytes at offset with no terminator and returns their count ("é" writes 2
     * bytes); a buffer that is too short throws.
     */
    public static int putString(byte[] buffer, int offset, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);
        return bytes.length;
    }

    /**
     * Doubles a byte for MixColumns: shift left, and XOR with 27 (0x1b) if the top bit was set;
     * 0x80 gives 0x1b and 0x57 gives 0xae.
     */
    public static char xtime(char x) {
        char r = (char) (((x >> 7) & 1) * 27);
        return (char) ((char) (r ^ (x << 1)) & 255);
    }
}

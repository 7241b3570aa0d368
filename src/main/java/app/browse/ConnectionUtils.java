package app.browse;

import android.util.Base64;

import androidx.emoji2.text.q_2;

import parsing.NumberParser;
import charsets.Charsets;
import intrinsics.Checks;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Miscellaneous helpers used during host connection.
 */
public abstract class ConnectionUtils {

    public static final char[] sBox = {};

    public static final char[] roundConstants = {};

    public static void addRoundKey(int round, char[] state, char[] roundKeys) {
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                state[(row * 4) + col] = (char) (state[(row * 4) + col] ^ roundKeys[(round * 16) + (row * 4) + col]);
            }
        }
    }

    public static void ctrProcess(q_2 cipherState, char[] buffer, int length) {
        char[] counter = (char[]) cipherState.c;
        int offset = 16;
        char[] temp = new char[16];
        for (int i = 0; i < length; i++) {
            if (offset == 16) {
                // Generate a new keystream block by encrypting the counter
                System.arraycopy(counter, 0, temp, 0, 16);
                char[] roundKeys = (char[]) cipherState.b;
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
                        int c = col * 4;
                        char c0 = temp[c];
                        char c1 = temp[c + 1];
                        char c2 = temp[c + 2];
                        char c3 = temp[c + 3];
                        char tmp = (char) (c0 ^ c1 ^ c2 ^ c3);
                        char tm = (char) (c0 ^ c1);
                        tm = xtime(tm);
                        temp[c + 0] = (char) (temp[c + 0] ^ tm ^ tmp);
                        tm = (char) (c1 ^ c2);
                        tm = (char) xtime(tm);
                        temp[c + 1] = (char) (temp[c + 1] ^ tm ^ tmp);
                        tm = (char) (c2 ^ c3);
                        tm = (char) xtime(tm);
                        temp[c + 2] = (char) (temp[c + 2] ^ tm ^ tmp);
                        tm = (char) (c3 ^ c0);
                        tm = (char) xtime(tm);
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

    public static void expandKey(q_2 cipherState, char[] key, char[] nonce) {
        Checks.checkNotNullParameter(key, "key");
        char[] roundKeys = (char[]) cipherState.b;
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
        System.arraycopy(nonce, 0, (char[]) cipherState.c, 0, 16);
    }

    public static String decodeField(String encoded) {
        byte[] bytes = Base64.decode(encoded, 0);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ 1);
            bytes[i] = (byte) (bytes[i] ^ 15);
        }
        Charset forName = StandardCharsets.UTF_8;
        Checks.checkNotNullExpressionValue(forName, "UTF_8");
        return new String(bytes, forName);
    }

    public static HashMap decodeConfig(Map config) {
        Checks.checkNotNullParameter(config, "map");
        HashMap map = new HashMap();
        Object result = config.get("Name");
        Checks.checkNotNull(result);
        map.put("Name", decodeField((String) result));
        Object result2 = config.get("PanelName");
        Checks.checkNotNull(result2);
        map.put("PanelName", decodeField((String) result2));
        Object result3 = config.get("IPAddress");
        Checks.checkNotNull(result3);
        map.put("IPAddress", decodeField((String) result3));
        Object result4 = config.get("PortNo");
        Checks.checkNotNull(result4);
        map.put("PortNo", decodeField((String) result4));
        Object result5 = config.get("Username");
        Checks.checkNotNull(result5);
        map.put("Username", decodeField((String) result5));
        Object result6 = config.get("Password");
        Checks.checkNotNull(result6);
        map.put("Password", decodeField((String) result6));
        Object result7 = config.get("Registerpassword");
        Checks.checkNotNull(result7);
        map.put("Registerpassword", decodeField((String) result7));
        return map;
    }

    public static String encodeField(String text) {
        Charset forName = StandardCharsets.UTF_8;
        Checks.checkNotNullExpressionValue(forName, "UTF_8");
        byte[] bytes = text.getBytes(forName);
        Checks.checkNotNullExpressionValue(bytes, "getBytes(...)");
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ 15);
            bytes[i] = (byte) (bytes[i] ^ 1);
        }
        String strEncodeToString = Base64.encodeToString(bytes, 0);
        Checks.checkNotNullExpressionValue(strEncodeToString, "encodeToString(...)");
        return strEncodeToString;
    }

    public static HashMap encodeConfig(Map config) {
        Checks.checkNotNullParameter(config, "map");
        HashMap map = new HashMap();
        Object result = config.get("Name");
        Checks.checkNotNull(result);
        map.put("Name", encodeField((String) result));
        Object result2 = config.get("PanelName");
        Checks.checkNotNull(result2);
        map.put("PanelName", encodeField((String) result2));
        Object result3 = config.get("IPAddress");
        Checks.checkNotNull(result3);
        map.put("IPAddress", encodeField((String) result3));
        Object result4 = config.get("PortNo");
        Checks.checkNotNull(result4);
        map.put("PortNo", encodeField((String) result4));
        Object result5 = config.get("Username");
        Checks.checkNotNull(result5);
        map.put("Username", encodeField((String) result5));
        Object result6 = config.get("Password");
        Checks.checkNotNull(result6);
        map.put("Password", encodeField((String) result6));
        Object result7 = config.get("Registerpassword");
        Checks.checkNotNull(result7);
        map.put("Registerpassword", encodeField((String) result7));
        return map;
    }

    public static long gcd(long a, long b) {
        if (b == 0) {
            return a;
        }
        return gcd(b, a % b);
    }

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
            NumberParser.checkRadix(16);
            packetFlags = Integer.parseInt(flagStr, 16);
        }
        if (mode == 1) {
            for (int i = 0; i < length; i++) {
                data[i] = (byte) (data[i] ^ 255);
            }
        }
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

    public static int parseIntOrZero(String s) {
        Checks.checkNotNullParameter(s, "string");
        return s.length() == 0 ? 0 : Integer.parseInt(s);
    }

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

    public static int parseIpAddress(String address, int[] outPort) {
        Checks.checkNotNullParameter(address, "strHostName");
        if (outPort != null) {
            outPort[0] = -1;
            char[] chars = address.toCharArray();
            Checks.checkNotNullExpressionValue(chars, "toCharArray(...)");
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
                            if ('0' > c || c >= ':') {
                                return -1;
                            }
                            j = j2;
                        }
                        int port = parseIntOrZero(suffix);
                        if (port > 65535) {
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
            InetAddress inetAddress = InetAddress.getByName(address);
            byte[] bytes = inetAddress.getAddress();
            String out0 = String.format("", Arrays.copyOf(new Object[]{Byte.valueOf(bytes[0])}, 1));
            String out1 = String.format("", Arrays.copyOf(new Object[]{Byte.valueOf(bytes[1])}, 1));
            String out2 = String.format("", Arrays.copyOf(new Object[]{Byte.valueOf(bytes[2])}, 1));
            String out3 = String.format("", Arrays.copyOf(new Object[]{Byte.valueOf(bytes[3])}, 1));
            NumberParser.checkRadix(16);
            long result = Long.parseLong(out0, 16) << 24;
            NumberParser.checkRadix(16);
            long result1 = result | (Long.parseLong(out1, 16) << 16);
            NumberParser.checkRadix(16);
            long result2 = result1 | (Long.parseLong(out2, 16) << 8);
            NumberParser.checkRadix(16);
            return (int) (result2 | Long.parseLong(out3, 16));
        } catch (Exception e) {
            return -1;
        }
    }

    public static String localIpv4Address() {
        try {
            String address = "";
            java.util.Enumeration<java.net.NetworkInterface> enumNetworkInterfaces = java.net.NetworkInterface.getNetworkInterfaces();
            while (enumNetworkInterfaces.hasMoreElements()) {
                java.util.Enumeration<java.net.InetAddress> enumInetAddresses = enumNetworkInterfaces.nextElement().getInetAddresses();
                while (enumInetAddresses.hasMoreElements()) {
                    java.net.InetAddress inetAddr = enumInetAddresses.nextElement();
                    if (inetAddr instanceof java.net.Inet4Address) {
                        String hostAddr = ((java.net.Inet4Address) inetAddr).getHostAddress();
                        Objects.requireNonNull(hostAddr);
                        if (!hostAddr.equals("")) {
                            address = ((java.net.Inet4Address) inetAddr).getHostAddress();
                            if (address == null) {
                                address = "";
                            }
                        }
                    }
                }
            }
            return address;
        } catch (java.net.SocketException e) {
            return "";
        }
    }

    public static String getOrEmpty(String[] parts, int index) {
        Checks.checkNotNullParameter(parts, "strArray");
        return index < parts.length ? parts[index] : "";
    }

    public static int writeUtf8(byte[] buffer, int offset, String text) {
        Checks.checkNotNullParameter(text, "");
        Charset forName = StandardCharsets.UTF_8;
        Checks.checkNotNullExpressionValue(forName, "UTF_8");
        byte[] bytes = text.getBytes(forName);
        Checks.checkNotNullExpressionValue(bytes, "getBytes(...)");
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);
        return bytes.length;
    }

    public static char xtime(char x) {
        char r = (char) (((x >> 7) & 1) * 27);
        return (char) ((char) (r ^ (x << 1)) & 255);
    }
}

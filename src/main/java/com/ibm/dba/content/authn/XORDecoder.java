package com.ibm.dba.content.authn;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Base64;
import java.util.logging.Logger;

public class XORDecoder {

    private static final Logger logger = Logger.getLogger(XORDecoder.class.getName());

    private static final String PASSWORD_UTIL = "com.ibm.websphere.crypto.PasswordUtil";
    private static Method passwordDecoder = null;
    static {
        // Resolved once by reflection so this class loads without WebSphere on the classpath. Any
        // failure leaves passwordDecoder null, and the internal decoder is used instead.
        try {
            Class<?> passwordUtilClass = Class.forName(PASSWORD_UTIL);
            Class<?>[] parameterTypes = new Class[] { String.class };
            passwordDecoder = passwordUtilClass.getDeclaredMethod(
                "passwordDecode", parameterTypes);
        } catch (Throwable t) {
            logger.fine("XORDecoder: WebSphere PasswordUtil not available. " + t.getLocalizedMessage());
            passwordDecoder = null;
        }
    }

    private XORDecoder() {}

    private static final String XOR_ALG = "{xor}";
    private static final byte XOR_MASK = 0x5F;

    /** Decode a String using a simple "xor" decoding algorithm. Passwords can be in clear text or
     * xor encoded format. If the String starts with the XOR_ALG algorithm indicator, the XOR algorithm will
     * first be attempted using the Websphere PasswordUtil decoding function, and if not available, the
     * original XOR decoding implementation will be attempted. If the String is not null, not empty, and does
     * not start with the xor algorithm indicator, the original String will be returned.
     * 
     * @param encoded String to decode
     * @return decoded String
     */
    public static String decode(String encoded) {

        // Null, empty and blank input come back unchanged, as does any text without the "{xor}"
        // prefix, which counts as clear text.
        if ((encoded == null) || (encoded.trim().length() == 0))
            return encoded;

        if (!encoded.startsWith(XOR_ALG))
            return encoded;

        String decodedString = null;

        if (passwordDecoder != null) {
            try {
                // The method is static, so the receiver is null. The whole prefixed string is
                // passed, and a failure or null result falls through to _decode.
                decodedString = (String)passwordDecoder.invoke(null, new Object[]{ encoded });
                logger.finest("Successfully decoded password using WebSphere PasswordUtil.");
            } catch (Exception e) {
                logger.fine("Unable to decode password using WebSphere PasswordUtil. " + e.getLocalizedMessage());
                decodedString = null;
            }
        }

        if (decodedString == null)
            decodedString = _decode(encoded);

        // When both decoders yield null, the encoded input is returned as is.
        if (decodedString == null) {
            logger.severe("Unable to decode password.");
            return encoded;
        }
        return decodedString;
    }

    private static String _decode(String encoded) {
        logger.finest("Decoding string using internal xor decoding algorithm.");
        String decodedString = null;
        // Strip the prefix, Base64-decode the rest, then XOR each byte. Malformed Base64 makes the
        // decoder throw IllegalArgumentException, which is caught neither here nor in decode.
        String baseStr = encoded.substring(XOR_ALG.length());
        byte[] baseStrB64 = decodeB64(baseStr);
        byte[] decodedBytes = xor(baseStrB64);
        if (decodedBytes != null)
            decodedString = new String(decodedBytes);
        return decodedString;
    }

    private static byte[] decodeB64(String encoded) {
        try {
            byte[] utf8Bytes = encoded.getBytes("UTF-8");
            return Base64.getDecoder().decode(utf8Bytes); 
        } catch (UnsupportedEncodingException uee) {
            // should not occur
            logger.severe("Unable to Base64 decode string. " + uee.getLocalizedMessage());
        }
        return null;
    }

    private static byte[] xor(byte[] bytes) {
        byte[] xor_bytes = null;
        if (bytes != null) {
            xor_bytes = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                // XOR with the same mask is its own inverse. For example, 0x41 ^ 0x5F = 0x1E and
                // 0x1E ^ 0x5F = 0x41.
                xor_bytes[i] = (byte)(bytes[i] ^ XOR_MASK);
            }
        }
        return xor_bytes;
    }

    /**
     * Decode a String passed on the command line.
     * @param args String to decode
     */
    public static void main(String[] args) {
        // syntaxError exits with status 1, so args[0] is never read without exactly one argument.
        if (args.length != 1)
            syntaxError();

        String encodedStr = args[0];
        // The first five characters are dropped unchecked, and PasswordUtil is not tried, so the
        // argument must carry the "{xor}" prefix.
        String decodedStr = XORDecoder._decode(encodedStr);
        System.out.println(decodedStr);
    }
    
    private static void syntaxError() {
        System.out.println("Syntax: com.ibm.dba.content.authn.XORDecoder encodedString");
        System.exit(1);
    }
}

package app.chat2;

/**
 * Checks and helpers for the protocol's enumerations kept as int codes: 1..n are the values in
 * declaration order and 0 stands for none.
 */
public final class ArgChecks {

    /** Rejects the "none" code (0) of a required enum-style argument, naming the parameter. */
    public static void requireValid(int code, String name) {
        checkNotNull(code, name);
    }

    /** The zero-based slot of a one-based code (code 1 is slot 0); none (0) fails. */
    public static int toSlot(int code) {
        checkNotNull(code, "value");
        return code - 1;
    }

    /** True when two codes are the same value (none equals none). */
    public static boolean sameValue(int left, int right) {
        return left == right;
    }

    private ArgChecks() {
    }

    /** All codes of an enumeration with count values, in order: 1, 2, ..., count. */
    public static int[] validCodes(int count) {
        int[] codes = new int[count];
        for (int index = 0; index < count; index++) {
            codes[index] = index + 1;
        }
        return codes;
    }

    /** Rejects the "none" code where a value is required, naming the parameter. */
    public static void checkNotNull(int code, String name) {
        if (code == 0) {
            throw new NullPointerException(name + " must not be null");
        }
    }

    /** The 0-based position of a code (1..n) in its enumeration, for switching on it. */
    public static int ordinal(int code) {
        return code - 1;
    }

    /** Boxes a code for hashing, with none (0) hashed as null. */
    public static Integer toInteger(int code) {
        return code == 0 ? null : Integer.valueOf(code);
    }

    /** Joins two strings, for ids built from a prefix and a value. */
    public static String concat(String prefix, String value) {
        return prefix.concat(value);
    }
}

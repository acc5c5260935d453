/*
 * The constructor fills powers with successive powers of the generator and builds logs as its
 * reverse lookup, so multiply and inverse become table lookups instead of modular multiplication.
 * The shared INSTANCE and the zero and one polynomials are built on these tables.
 */
package app.home.sync;

import codec.Polynomial;

// Exponent and logarithm tables for arithmetic modulo 929 with generator 3.
public final class ModularLogTables {
    private static final int MODULUS = 929;
    private static final int GENERATOR = 3;
    private static final int GROUP_ORDER = MODULUS - 1;
    public final int[] powers = new int[MODULUS];
    public final int[] logs = new int[MODULUS];

    public final Polynomial zero;
    public final Polynomial one;

    public static final ModularLogTables INSTANCE = new ModularLogTables();

    public ModularLogTables() {
        int power = 1;
        for (int i = 0; i < MODULUS; i++) {
            powers[i] = power;
            power = (power * GENERATOR) % MODULUS;
        }
        // The loop stops before the last power, which wraps back to 1, so logs[1] keeps 0; logs[0]
        // is never set because zero has no logarithm.
        for (int i = 0; i < GROUP_ORDER; i++) {
            logs[powers[i]] = i;
        }
        zero = new Polynomial(this, new int[]{0});
        one = new Polynomial(this, new int[]{1});
    }

    public final int add(int a, int b) {
        return (a + b) % MODULUS;
    }

    public final int multiply(int a, int b) {
        // Example: multiply(3, 9) adds the logs 1 and 2 and returns powers[3], which is 27.
        return a == 0 || b == 0 ? 0 : powers[(logs[a] + logs[b]) % GROUP_ORDER];
    }

    public final int inverse(int value) {
        if (value == 0) {
            throw new ArithmeticException();
        }
        return powers[GROUP_ORDER - logs[value]];
    }

}

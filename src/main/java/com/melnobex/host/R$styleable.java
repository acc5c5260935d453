/*
 * Holds a single public static array of eight attribute resource identifiers.
 */
package com.melnobex.host;

public final class R$styleable {
    public static final int[] ATTRIBUTES = new int[]{2130968741, 2130968742, 2130968743, 2130968744, 2130968745, 2130968746, 2130968747, 2130968748};
}

/*
 * Declares an empty final class, and its body holds no members.
 */
package com.melnobex.host;

public final class R$style {}

/*
 * Declares an empty final class; its body holds nothing at all.
 */
package com.melnobex.host;

public final class R$mipmap {}

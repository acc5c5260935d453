/*
 * An empty final class containing no fields, methods or nested types.
 */
package com.melnobex.host;

public final class R$layout {}

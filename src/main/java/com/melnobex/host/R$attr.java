/*
 * Declares an empty final class; it has no members of any kind.
 */
package com.melnobex.host;

public final class R$attr {}

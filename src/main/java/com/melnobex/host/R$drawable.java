/*
 * An empty final class; nothing is declared inside its body at all.
 */
package com.melnobex.host;

public final class R$drawable {}

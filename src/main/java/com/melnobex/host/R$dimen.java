/*
 * Declares only an empty final class, without any fields or methods.
 */
package com.melnobex.host;

public final class R$dimen {}

/*
 * Declares an empty final class with no fields or methods at all.
 */
package com.melnobex.host;

public final class R$anim {}

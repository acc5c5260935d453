/*
 * Declares an empty final class with no members to reference anywhere.
 */
package com.melnobex.host;

public final class R$id {}

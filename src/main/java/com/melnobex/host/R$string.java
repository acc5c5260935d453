/*
 * An empty final class whose body declares no fields or methods.
 */
package com.melnobex.host;

public final class R$string {}

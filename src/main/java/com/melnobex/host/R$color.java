/*
 * An empty final class that contains no fields, constructors or methods.
 */
package com.melnobex.host;

public final class R$color {}

/*
 * Immutable pair of a serial and a nullable boxed expiresAt.
 */
package app.chat2;

public final class VersionedValue { public final long serial; public final Long expiresAt; public VersionedValue(long serial, Long expiresAt){this.serial=serial;this.expiresAt=expiresAt;} }

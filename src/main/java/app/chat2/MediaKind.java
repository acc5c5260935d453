/*
 * Two media kinds, audio and video, and no others.
 */
package app.chat2;

public enum MediaKind { AUDIO, VIDEO }

/*
 * Enumerates error kinds, each pairing a category number with a server code. Several kinds share a
 * category, such as 3 for the auth and token entries.
 */
package app.chat2;

public enum ErrorCode {
  INVALID_CONFIG(1, 0),
  ALREADY_INITIALIZED(1, 0),
  NOT_INITIALIZED(2, 0),
  NOT_LOGGED_IN(2, 0),
  AUTH_INVALID(3, 0),
  AUTH_TIMEOUT(3, 0),
  AUTH_FAILED(3, 0),
  USER_CHANGED(3, 0),
  NETWORK_ERROR(4, 0),
  PROTOCOL_ERROR(5, 0),
  CANCELLED(7, 0),

  /**
   * Every entry from here on carries a nonzero server code, and UNKNOWN_SERVER_ERROR uses -1,
   * while every entry above uses 0.
   */
  SDK_AUTH_INVALID(3, 1001),
  SDK_DISABLED(3, 1002),
  USER_DISABLED(3, 1003),
  INVALID_ARGUMENT(6, 1004),
  RATE_LIMITED(6, 1005),
  TOKEN_MISSING(3, 1101),
  TOKEN_INVALID(3, 1102),
  TOKEN_EXPIRED(3, 1103),
  CONVERSATION_NOT_FOUND(6, 1201),
  CAPABILITY_DISABLED(6, 1202),
  MESSAGE_SEND_FORBIDDEN(6, 1203),
  PROFILE_NOT_FOUND(6, 1204),
  NOTICE_NOT_FOUND(6, 1205),
  FRIEND_RELATION_EXISTS(6, 1206),
  MESSAGE_NOT_FOUND(6, 1207),
  MESSAGE_RECALL_FORBIDDEN(6, 1208),
  GROUP_OPERATION_FORBIDDEN(6, 1209),
  GROUP_INVITE_INVALID(6, 1210),
  RELATION_RESTRICTED(6, 1211),
  GROUP_MEMBER_LIMIT_REACHED(6, 1212),
  CALL_DISABLED(6, 1213),
  CALL_NOT_FOUND(6, 1214),
  CALL_FORBIDDEN(6, 1215),
  CALL_STATE_CONFLICT(6, 1216),
  CALL_DEVICE_CONFLICT(6, 1217),
  INTERNAL_ERROR(6, 1500),
  UNKNOWN_SERVER_ERROR(6, -1);

  /**
   * Category groups related kinds; for example, 6 covers most of the numbered server codes.
   */
  public final int category;
  public final int serverCode;

  ErrorCode(int category, int serverCode) {
    this.category = category;
    this.serverCode = serverCode;
  }
}

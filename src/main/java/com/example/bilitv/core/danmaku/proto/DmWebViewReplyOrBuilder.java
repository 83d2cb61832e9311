package com.example.bilitv.core.danmaku.proto;

/**
 * Read-only view shared by DmWebViewReply and its Builder, so callers can read fields from either.
 * String getters return "" rather than null when unset, and numbers read 0. getDmSge returns the
 * default DmViewInfo when the field is absent, so check hasDmSge to detect absence.
 */
public interface DmWebViewReplyOrBuilder extends com.google.protobuf.MessageLiteOrBuilder {

  /**
   * <code>int32 state = 1;</code>
   * @return The state.
   */
  int getState();

  /**
   * <code>string text = 2;</code>
   * @return The text.
   */
  java.lang.String getText();
  /**
   * <code>string text = 2;</code>
   * @return The bytes for text.
   */
  com.google.protobuf.ByteString
      getTextBytes();

  /**
   * <code>string text_side = 3;</code>
   * @return The textSide.
   */
  java.lang.String getTextSide();
  /**
   * <code>string text_side = 3;</code>
   * @return The bytes for textSide.
   */
  com.google.protobuf.ByteString
      getTextSideBytes();

  /**
   * <code>DmViewInfo dm_sge = 4;</code>
   */
  boolean hasDmSge();
  /**
   * <code>DmViewInfo dm_sge = 4;</code>
   * @return The dmSge.
   */
  DmViewInfo getDmSge();

  /**
   * <code>int32 check_box = 7;</code>
   * @return The checkBox.
   */
  int getCheckBox();

  /**
   * <code>int64 count = 8;</code>
   * @return The count.
   */
  long getCount();

  /**
   * <code>int32 sub_reply = 10;</code>
   * @return The subReply.
   */
  int getSubReply();

  /**
   * <code>int32 general_dms = 11;</code>
   * @return The generalDms.
   */
  int getGeneralDms();

  /**
   * <code>string session_key = 12;</code>
   * @return The sessionKey.
   */
  java.lang.String getSessionKey();
  /**
   * <code>string session_key = 12;</code>
   * @return The bytes for sessionKey.
   */
  com.google.protobuf.ByteString
      getSessionKeyBytes();
}

package com.example.bilitv.core.danmaku.proto;

public final class DmWebViewReply extends
    com.google.protobuf.GeneratedMessageLite<DmWebViewReply, DmWebViewReply.Builder> implements
    DmWebViewReplyOrBuilder {
  private DmWebViewReply() {
  }
  private int bitField0_;
  public static final int STATE_FIELD_NUMBER = 1;
  private int state_;
  /**
   * <code>int32 state = 1;</code>
   * @return The state.
   */
  @java.lang.Override
  public int getState() {
    return state_;
  }
  /**
   * <code>int32 state = 1;</code>
   * @param value The state to set.
   */
  private void setState(int value) {

    state_ = value;
  }
  /**
   * <code>int32 state = 1;</code>
   */
  private void clearState() {

    state_ = 0;
  }

  public static final int TEXT_FIELD_NUMBER = 2;
  private java.lang.String text_ = "";
  /**
   * <code>string text = 2;</code>
   * @return The text.
   */
  @java.lang.Override
  public java.lang.String getText() {
    return text_;
  }
  /**
   * <code>string text = 2;</code>
   * @return The bytes for text.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getTextBytes() {
    return com.google.protobuf.ByteString.copyFromUtf8(text_);
  }
  /**
   * <code>string text = 2;</code>
   * @param value The text to set.
   */
  private void setText(
      java.lang.String value) {
    value.getClass();

    text_ = value;
  }
  /**
   * <code>string text = 2;</code>
   */
  private void clearText() {

    text_ = getDefaultInstance().getText();
  }
  /**
   * <code>string text = 2;</code>
   * @param value The bytes for text to set.
   */
  private void setTextBytes(
      com.google.protobuf.ByteString value) {
    checkByteStringIsUtf8(value);
    java.lang.String newValue = value.toStringUtf8();
    text_ = newValue;
  }

  public static final int TEXT_SIDE_FIELD_NUMBER = 3;
  private java.lang.String textSide_ = "";
  /**
   * <code>string text_side = 3;</code>
   * @return The textSide.
   */
  @java.lang.Override
  public java.lang.String getTextSide() {
    return textSide_;
  }
  /**
   * <code>string text_side = 3;</code>
   * @return The bytes for textSide.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getTextSideBytes() {
    return com.google.protobuf.ByteString.copyFromUtf8(textSide_);
  }
  /**
   * <code>string text_side = 3;</code>
   * @param value The textSide to set.
   */
  private void setTextSide(
      java.lang.String value) {
    value.getClass();

    textSide_ = value;
  }
  /**
   * <code>string text_side = 3;</code>
   */
  private void clearTextSide() {

    textSide_ = getDefaultInstance().getTextSide();
  }
  /**
   * <code>string text_side = 3;</code>
   * @param value The bytes for textSide to set.
   */
  private void setTextSideBytes(
      com.google.protobuf.ByteString value) {
    checkByteStringIsUtf8(value);
    java.lang.String newValue = value.toStringUtf8();
    textSide_ = newValue;
  }

  public static final int DM_SGE_FIELD_NUMBER = 4;
  private com.example.bilitv.core.danmaku.proto.DmViewInfo dmSge_;
  /**
   * <code>DmViewInfo dm_sge = 4;</code>
   */
  @java.lang.Override
  public boolean hasDmSge() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>DmViewInfo dm_sge = 4;</code>
   * @return The dmSge.
   */
  @java.lang.Override
  public com.example.bilitv.core.danmaku.proto.DmViewInfo getDmSge() {
    return dmSge_ == null ? com.example.bilitv.core.danmaku.proto.DmViewInfo.getDefaultInstance() : dmSge_;
  }
  /**
   * <code>DmViewInfo dm_sge = 4;</code>
   */
  private void setDmSge(com.example.bilitv.core.danmaku.proto.DmViewInfo value) {
    value.getClass();
    dmSge_ = value;
    bitField0_ |= 0x00000001;
  }
  /**
   * <code>DmViewInfo dm_sge = 4;</code>
   */
  @java.lang.SuppressWarnings({"ReferenceEquality"})
  private void mergeDmSge(com.example.bilitv.core.danmaku.proto.DmViewInfo value) {
    value.getClass();
    if (dmSge_ != null &&
        dmSge_ != com.example.bilitv.core.danmaku.proto.DmViewInfo.getDefaultInstance()) {
      dmSge_ =
        com.example.bilitv.core.danmaku.proto.DmViewInfo.newBuilder(dmSge_).mergeFrom(value).buildPartial();
    } else {
      dmSge_ = value;
    }
    bitField0_ |= 0x00000001;
  }
  /**
   * <code>DmViewInfo dm_sge = 4;</code>
   */
  private void clearDmSge() {  dmSge_ = null;
    bitField0_ = (bitField0_ & ~0x00000001);
  }

  public static final int CHECK_BOX_FIELD_NUMBER = 7;
  private int checkBox_;
  /**
   * <code>int32 check_box = 7;</code>
   * @return The checkBox.
   */
  @java.lang.Override
  public int getCheckBox() {
    return checkBox_;
  }
  /**
   * <code>int32 check_box = 7;</code>
   * @param value The checkBox to set.
   */
  private void setCheckBox(int value) {

    checkBox_ = value;
  }
  /**
   * <code>int32 check_box = 7;</code>
   */
  private void clearCheckBox() {

    checkBox_ = 0;
  }

  public static final int COUNT_FIELD_NUMBER = 8;
  private long count_;
  /**
   * <code>int64 count = 8;</code>
   * @return The count.
   */
  @java.lang.Override
  public long getCount() {
    return count_;
  }
  /**
   * <code>int64 count = 8;</code>
   * @param value The count to set.
   */
  private void setCount(long value) {

    count_ = value;
  }
  /**
   * <code>int64 count = 8;</code>
   */
  private void clearCount() {

    count_ = 0L;
  }

  public static final int SUB_REPLY_FIELD_NUMBER = 10;
  private int subReply_;
  /**
   * <code>int32 sub_reply = 10;</code>
   * @return The subReply.
   */
  @java.lang.Override
  public int getSubReply() {
    return subReply_;
  }
  /**
   * <code>int32 sub_reply = 10;</code>
   * @param value The subReply to set.
   */
  private void setSubReply(int value) {

    subReply_ = value;
  }
  /**
   * <code>int32 sub_reply = 10;</code>
   */
  private void clearSubReply() {

    subReply_ = 0;
  }

  public static final int GENERAL_DMS_FIELD_NUMBER = 11;
  private int generalDms_;
  /**
   * <code>int32 general_dms = 11;</code>
   * @return The generalDms.
   */
  @java.lang.Override
  public int getGeneralDms() {
    return generalDms_;
  }
  /**
   * <code>int32 general_dms = 11;</code>
   * @param value The generalDms to set.
   */
  private void setGeneralDms(int value) {

    generalDms_ = value;
  }
  /**
   * <code>int32 general_dms = 11;</code>
   */
  private void clearGeneralDms() {

    generalDms_ = 0;
  }

  public static final int SESSION_KEY_FIELD_NUMBER = 12;
  private java.lang.String sessionKey_ = "";
  /**
   * <code>string session_key = 12;</code>
   * @return The sessionKey.
   */
  @java.lang.Override
  public java.lang.String getSessionKey() {
    return sessionKey_;
  }
  /**
   * <code>string session_key = 12;</code>
   * @return The bytes for sessionKey.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getSessionKeyBytes() {
    return com.google.protobuf.ByteString.copyFromUtf8(sessionKey_);
  }
  /**
   * <code>string session_key = 12;</code>
   * @param value The sessionKey to set.
   */
  private void setSessionKey(
      java.lang.String value) {
    value.getClass();

    sessionKey_ = value;
  }
  /**
   * <code>string session_key = 12;</code>
   */
  private void clearSessionKey() {

    sessionKey_ = getDefaultInstance().getSessionKey();
  }
  /**
   * <code>string session_key = 12;</code>
   * @param value The bytes for sessionKey to set.
   */
  private void setSessionKeyBytes(
      com.google.protobuf.ByteString value) {
    checkByteStringIsUtf8(value);
    java.lang.String newValue = value.toStringUtf8();
    sessionKey_ = newValue;
  }

  public static com.example.bilitv.core.danmaku.proto.DmWebViewReply parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static com.example.bilitv.core.danmaku.proto.DmWebViewReply parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static com.example.bilitv.core.danmaku.proto.DmWebViewReply parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static com.example.bilitv.core.danmaku.proto.DmWebViewReply parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static com.example.bilitv.core.danmaku.proto.DmWebViewReply parseFrom(
      byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static com.example.bilitv.core.danmaku.proto.DmWebViewReply parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static com.example.bilitv.core.danmaku.proto.DmWebViewReply parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static com.example.bilitv.core.danmaku.proto.DmWebViewReply parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static com.example.bilitv.core.danmaku.proto.DmWebViewReply parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static com.example.bilitv.core.danmaku.proto.DmWebViewReply parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static com.example.bilitv.core.danmaku.proto.DmWebViewReply parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static com.example.bilitv.core.danmaku.proto.DmWebViewReply parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(com.example.bilitv.core.danmaku.proto.DmWebViewReply prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  /**
   * Protobuf type {@code DmWebViewReply}
   */
  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        com.example.bilitv.core.danmaku.proto.DmWebViewReply, Builder> implements
      com.example.bilitv.core.danmaku.proto.DmWebViewReplyOrBuilder {
    // Construct using com.example.bilitv.core.danmaku.proto.DmWebViewReply.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }

    /**
     * <code>int32 state = 1;</code>
     * @return The state.
     */
    @java.lang.Override
    public int getState() {
      return instance.getState();
    }
    /**
     * <code>int32 state = 1;</code>
     * @param value The state to set.
     * @return This builder for chaining.
     */
    public Builder setState(int value) {
      copyOnWrite();
      instance.setState(value);
      return this;
    }
    /**
     * <code>int32 state = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearState() {
      copyOnWrite();
      instance.clearState();
      return this;
    }

    /**
     * <code>string text = 2;</code>
     * @return The text.
     */
    @java.lang.Override
    public java.lang.String getText() {
      return instance.getText();
    }
    /**
     * <code>string text = 2;</code>
     * @return The bytes for text.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getTextBytes() {
      return instance.getTextBytes();
    }
    /**
     * <code>string text = 2;</code>
     * @param value The text to set.
     * @return This builder for chaining.
     */
    public Builder setText(
        java.lang.String value) {
      copyOnWrite();
      instance.setText(value);
      return this;
    }
    /**
     * <code>string text = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearText() {
      copyOnWrite();
      instance.clearText();
      return this;
    }
    /**
     * <code>string text = 2;</code>
     * @param value The bytes for text to set.
     * @return This builder for chaining.
     */
    public Builder setTextBytes(
        com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setTextBytes(value);
      return this;
    }

    /**
     * <code>string text_side = 3;</code>
     * @return The textSide.
     */
    @java.lang.Override
    public java.lang.String getTextSide() {
      return instance.getTextSide();
    }
    /**
     * <code>string text_side = 3;</code>
     * @return The bytes for textSide.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getTextSideBytes() {
      return instance.getTextSideBytes();
    }
    /**
     * <code>string text_side = 3;</code>
     * @param value The textSide to set.
     * @return This builder for chaining.
     */
    public Builder setTextSide(
        java.lang.String value) {
      copyOnWrite();
      instance.setTextSide(value);
      return this;
    }
    /**
     * <code>string text_side = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearTextSide() {
      copyOnWrite();
      instance.clearTextSide();
      return this;
    }
    /**
     * <code>string text_side = 3;</code>
     * @param value The bytes for textSide to set.
     * @return This builder for chaining.
     */
    public Builder setTextSideBytes(
        com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setTextSideBytes(value);
      return this;
    }

    /**
     * <code>DmViewInfo dm_sge = 4;</code>
     */
    @java.lang.Override
    public boolean hasDmSge() {
      return instance.hasDmSge();
    }
    /**
     * <code>DmViewInfo dm_sge = 4;</code>
     * @return The dmSge.
     */
    @java.lang.Override
    public com.example.bilitv.core.danmaku.proto.DmViewInfo getDmSge() {
      return instance.getDmSge();
    }
    /**
     * <code>DmViewInfo dm_sge = 4;</code>
     */
    public Builder setDmSge(com.example.bilitv.core.danmaku.proto.DmViewInfo value) {
      copyOnWrite();
      instance.setDmSge(value);
      return this;
      }
    /**
     * <code>DmViewInfo dm_sge = 4;</code>
     */
    public Builder setDmSge(
        com.example.bilitv.core.danmaku.proto.DmViewInfo.Builder builderForValue) {
      copyOnWrite();
      instance.setDmSge(builderForValue.build());
      return this;
    }
    /**
     * <code>DmViewInfo dm_sge = 4;</code>
     */
    public Builder mergeDmSge(com.example.bilitv.core.danmaku.proto.DmViewInfo value) {
      copyOnWrite();
      instance.mergeDmSge(value);
      return this;
    }
    /**
     * <code>DmViewInfo dm_sge = 4;</code>
     */
    public Builder clearDmSge() {  copyOnWrite();
      instance.clearDmSge();
      return this;
    }

    /**
     * <code>int32 check_box = 7;</code>
     * @return The checkBox.
     */
    @java.lang.Override
    public int getCheckBox() {
      return instance.getCheckBox();
    }
    /**
     * <code>int32 check_box = 7;</code>
     * @param value The checkBox to set.
     * @return This builder for chaining.
     */
    public Builder setCheckBox(int value) {
      copyOnWrite();
      instance.setCheckBox(value);
      return this;
    }
    /**
     * <code>int32 check_box = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearCheckBox() {
      copyOnWrite();
      instance.clearCheckBox();
      return this;
    }

    /**
     * <code>int64 count = 8;</code>
     * @return The count.
     */
    @java.lang.Override
    public long getCount() {
      return instance.getCount();
    }
    /**
     * <code>int64 count = 8;</code>
     * @param value The count to set.
     * @return This builder for chaining.
     */
    public Builder setCount(long value) {
      copyOnWrite();
      instance.setCount(value);
      return this;
    }
    /**
     * <code>int64 count = 8;</code>
     * @return This builder for chaining.
     */
    public Builder clearCount() {
      copyOnWrite();
      instance.clearCount();
      return this;
    }

    /**
     * <code>int32 sub_reply = 10;</code>
     * @return The subReply.
     */
    @java.lang.Override
    public int getSubReply() {
      return instance.getSubReply();
    }
    /**
     * <code>int32 sub_reply = 10;</code>
     * @param value The subReply to set.
     * @return This builder for chaining.
     */
    public Builder setSubReply(int value) {
      copyOnWrite();
      instance.setSubReply(value);
      return this;
    }
    /**
     * <code>int32 sub_reply = 10;</code>
     * @return This builder for chaining.
     */
    public Builder clearSubReply() {
      copyOnWrite();
      instance.clearSubReply();
      return this;
    }

    /**
     * <code>int32 general_dms = 11;</code>
     * @return The generalDms.
     */
    @java.lang.Override
    public int getGeneralDms() {
      return instance.getGeneralDms();
    }
    /**
     * <code>int32 general_dms = 11;</code>
     * @param value The generalDms to set.
     * @return This builder for chaining.
     */
    public Builder setGeneralDms(int value) {
      copyOnWrite();
      instance.setGeneralDms(value);
      return this;
    }
    /**
     * <code>int32 general_dms = 11;</code>
     * @return This builder for chaining.
     */
    public Builder clearGeneralDms() {
      copyOnWrite();
      instance.clearGeneralDms();
      return this;
    }

    /**
     * <code>string session_key = 12;</code>
     * @return The sessionKey.
     */
    @java.lang.Override
    public java.lang.String getSessionKey() {
      return instance.getSessionKey();
    }
    /**
     * <code>string session_key = 12;</code>
     * @return The bytes for sessionKey.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getSessionKeyBytes() {
      return instance.getSessionKeyBytes();
    }
    /**
     * <code>string session_key = 12;</code>
     * @param value The sessionKey to set.
     * @return This builder for chaining.
     */
    public Builder setSessionKey(
        java.lang.String value) {
      copyOnWrite();
      instance.setSessionKey(value);
      return this;
    }
    /**
     * <code>string session_key = 12;</code>
     * @return This builder for chaining.
     */
    public Builder clearSessionKey() {
      copyOnWrite();
      instance.clearSessionKey();
      return this;
    }
    /**
     * <code>string session_key = 12;</code>
     * @param value The bytes for sessionKey to set.
     * @return This builder for chaining.
     */
    public Builder setSessionKeyBytes(
        com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setSessionKeyBytes(value);
      return this;
    }
  }
  @java.lang.Override
  @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
  protected final java.lang.Object dynamicMethod(
      com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
      java.lang.Object arg0, java.lang.Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new com.example.bilitv.core.danmaku.proto.DmWebViewReply();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          java.lang.Object[] objects = new java.lang.Object[] {
            "bitField0_",
            "state_",
            "text_",
            "textSide_",
            "dmSge_",
            "checkBox_",
            "count_",
            "subReply_",
            "generalDms_",
            "sessionKey_",
          };
          java.lang.String info =
              "\u0000\t\u0000\u0001\u0001\f\t\u0000\u0000\u0000\u0001\u0004\u0002\u0208\u0003\u0208" +
              "\u0004\u1009\u0000\u0007\u0004\b\u0002\n\u0004\u000b\u0004\f\u0208";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<com.example.bilitv.core.danmaku.proto.DmWebViewReply> parser = PARSER;
        if (parser == null) {
          synchronized (com.example.bilitv.core.danmaku.proto.DmWebViewReply.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<com.example.bilitv.core.danmaku.proto.DmWebViewReply>(
                      DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
    }
    case GET_MEMOIZED_IS_INITIALIZED: {
      return (byte) 1;
    }
    case SET_MEMOIZED_IS_INITIALIZED: {
      return null;
    }
    }
    throw new UnsupportedOperationException();
  }


  private static final com.example.bilitv.core.danmaku.proto.DmWebViewReply DEFAULT_INSTANCE;
  static {
    DmWebViewReply defaultInstance = new DmWebViewReply();
    // New instances are implicitly immutable so no need to make
    // immutable.
    DEFAULT_INSTANCE = defaultInstance;
    com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
      DmWebViewReply.class, defaultInstance);
  }

  public static com.example.bilitv.core.danmaku.proto.DmWebViewReply getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<com.example.bilitv.core.danmaku.proto.DmWebViewReply> PARSER;

  public static com.google.protobuf.Parser<com.example.bilitv.core.danmaku.proto.DmWebViewReply> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}

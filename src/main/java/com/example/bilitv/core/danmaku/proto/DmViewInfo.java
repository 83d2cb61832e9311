package com.example.bilitv.core.danmaku.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class DmViewInfo extends GeneratedMessageLite<DmViewInfo, DmViewInfo.Builder> implements DmViewInfoOrBuilder {
    public static final int CLOSED_FIELD_NUMBER = 1;
    private static final DmViewInfo DEFAULT_INSTANCE;
    public static final int DM_SGE_FIELD_NUMBER = 4;
    public static final int GEOB_SWITCH_FIELD_NUMBER = 5;
    private static volatile Parser<DmViewInfo> PARSER = null;
    public static final int REAL_NAME_FIELD_NUMBER = 2;
    public static final int SUBTITLE_SWITCH_FIELD_NUMBER = 6;
    private int bitField0_;
    private int closed_;
    private DmSegConfig dmSge_;
    private int geobSwitch_;
    private int realName_;
    private int subtitleSwitch_;

    private DmViewInfo() {
    }

    public int getClosed() {
        return this.closed_;
    }

    private void setClosed(int value) {
        this.closed_ = value;
    }

    private void clearClosed() {
        this.closed_ = 0;
    }

    public int getRealName() {
        return this.realName_;
    }

    private void setRealName(int value) {
        this.realName_ = value;
    }

    private void clearRealName() {
        this.realName_ = 0;
    }

    public boolean hasDmSge() {
        return (this.bitField0_ & 1) != 0;
    }

    public DmSegConfig getDmSge() {
        return this.dmSge_ == null ? DmSegConfig.getDefaultInstance() : this.dmSge_;
    }

    private void setDmSge(DmSegConfig value) {
        value.getClass();
        this.dmSge_ = value;
        this.bitField0_ |= 1;
    }

    private void mergeDmSge(DmSegConfig value) {
        value.getClass();
        if (this.dmSge_ == null || this.dmSge_ == DmSegConfig.getDefaultInstance()) {
            this.dmSge_ = value;
        } else {
            this.dmSge_ = DmSegConfig.newBuilder(this.dmSge_).mergeFrom(value).buildPartial();
        }
        this.bitField0_ |= 1;
    }

    private void clearDmSge() {
        this.dmSge_ = null;
        this.bitField0_ &= -2;
    }

    public int getGeobSwitch() {
        return this.geobSwitch_;
    }

    private void setGeobSwitch(int value) {
        this.geobSwitch_ = value;
    }

    private void clearGeobSwitch() {
        this.geobSwitch_ = 0;
    }

    public int getSubtitleSwitch() {
        return this.subtitleSwitch_;
    }

    private void setSubtitleSwitch(int value) {
        this.subtitleSwitch_ = value;
    }

    private void clearSubtitleSwitch() {
        this.subtitleSwitch_ = 0;
    }

    public static DmViewInfo parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return (DmViewInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static DmViewInfo parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (DmViewInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static DmViewInfo parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return (DmViewInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static DmViewInfo parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (DmViewInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static DmViewInfo parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (DmViewInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static DmViewInfo parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (DmViewInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static DmViewInfo parseFrom(InputStream input) throws IOException {
        return (DmViewInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static DmViewInfo parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (DmViewInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static DmViewInfo parseDelimitedFrom(InputStream input) throws IOException {
        return (DmViewInfo) parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static DmViewInfo parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (DmViewInfo) parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static DmViewInfo parseFrom(CodedInputStream input) throws IOException {
        return (DmViewInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static DmViewInfo parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (DmViewInfo) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(DmViewInfo prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new DmViewInfo();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0005\u0000\u0001\u0001\u0006\u0005\u0000\u0000\u0000\u0001\u0004\u0002\u0004\u0004\u1009\u0000\u0005\u0004\u0006\u0004", new Object[]{"bitField0_", "closed_", "realName_", "dmSge_", "geobSwitch_", "subtitleSwitch_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<DmViewInfo> tmpPARSER = PARSER;
                if (tmpPARSER == null) {
                    synchronized (DmViewInfo.class) {
                        tmpPARSER = PARSER;
                        if (tmpPARSER == null) {
                            tmpPARSER = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = tmpPARSER;
                        }
                    }
                }
                return tmpPARSER;
            case GET_MEMOIZED_IS_INITIALIZED:
                return Byte.valueOf((byte) 1);
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public static DmViewInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<DmViewInfo> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static final class Builder extends GeneratedMessageLite.Builder<DmViewInfo, Builder> implements DmViewInfoOrBuilder {
        private Builder() {
            super(DmViewInfo.DEFAULT_INSTANCE);
        }

        @Override // com.example.bilitv.core.danmaku.proto.DmViewInfoOrBuilder
        public int getClosed() {
            return ((DmViewInfo) this.instance).getClosed();
        }

        public Builder setClosed(int value) {
            copyOnWrite();
            ((DmViewInfo) this.instance).setClosed(value);
            return this;
        }

        public Builder clearClosed() {
            copyOnWrite();
            ((DmViewInfo) this.instance).clearClosed();
            return this;
        }

        @Override // com.example.bilitv.core.danmaku.proto.DmViewInfoOrBuilder
        public int getRealName() {
            return ((DmViewInfo) this.instance).getRealName();
        }

        public Builder setRealName(int value) {
            copyOnWrite();
            ((DmViewInfo) this.instance).setRealName(value);
            return this;
        }

        public Builder clearRealName() {
            copyOnWrite();
            ((DmViewInfo) this.instance).clearRealName();
            return this;
        }

        @Override // com.example.bilitv.core.danmaku.proto.DmViewInfoOrBuilder
        public boolean hasDmSge() {
            return ((DmViewInfo) this.instance).hasDmSge();
        }

        @Override // com.example.bilitv.core.danmaku.proto.DmViewInfoOrBuilder
        public DmSegConfig getDmSge() {
            return ((DmViewInfo) this.instance).getDmSge();
        }

        public Builder setDmSge(DmSegConfig value) {
            copyOnWrite();
            ((DmViewInfo) this.instance).setDmSge(value);
            return this;
        }

        public Builder setDmSge(DmSegConfig.Builder builderForValue) {
            copyOnWrite();
            ((DmViewInfo) this.instance).setDmSge(builderForValue.build());
            return this;
        }

        public Builder mergeDmSge(DmSegConfig value) {
            copyOnWrite();
            ((DmViewInfo) this.instance).mergeDmSge(value);
            return this;
        }

        public Builder clearDmSge() {
            copyOnWrite();
            ((DmViewInfo) this.instance).clearDmSge();
            return this;
        }

        @Override // com.example.bilitv.core.danmaku.proto.DmViewInfoOrBuilder
        public int getGeobSwitch() {
            return ((DmViewInfo) this.instance).getGeobSwitch();
        }

        public Builder setGeobSwitch(int value) {
            copyOnWrite();
            ((DmViewInfo) this.instance).setGeobSwitch(value);
            return this;
        }

        public Builder clearGeobSwitch() {
            copyOnWrite();
            ((DmViewInfo) this.instance).clearGeobSwitch();
            return this;
        }

        @Override // com.example.bilitv.core.danmaku.proto.DmViewInfoOrBuilder
        public int getSubtitleSwitch() {
            return ((DmViewInfo) this.instance).getSubtitleSwitch();
        }

        public Builder setSubtitleSwitch(int value) {
            copyOnWrite();
            ((DmViewInfo) this.instance).setSubtitleSwitch(value);
            return this;
        }

        public Builder clearSubtitleSwitch() {
            copyOnWrite();
            ((DmViewInfo) this.instance).clearSubtitleSwitch();
            return this;
        }
    }

    static {
        DmViewInfo defaultInstance = new DmViewInfo();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(DmViewInfo.class, defaultInstance);
    }
}

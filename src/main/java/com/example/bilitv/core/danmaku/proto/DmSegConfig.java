package com.example.bilitv.core.danmaku.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

/**
 * The segment settings held by DmViewInfo.dm_sge. No field of it is read, so none is declared;
 * its fields are kept as unknown fields.
 */
public final class DmSegConfig extends GeneratedMessageLite<DmSegConfig, DmSegConfig.Builder> implements MessageLiteOrBuilder {
    private static final DmSegConfig DEFAULT_INSTANCE;
    private static volatile Parser<DmSegConfig> PARSER = null;

    private DmSegConfig() {
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(DmSegConfig prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new DmSegConfig();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0000", null);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<DmSegConfig> tmpPARSER = PARSER;
                if (tmpPARSER == null) {
                    synchronized (DmSegConfig.class) {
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

    public static DmSegConfig getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Parser<DmSegConfig> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    public static final class Builder extends GeneratedMessageLite.Builder<DmSegConfig, Builder> implements MessageLiteOrBuilder {
        private Builder() {
            super(DmSegConfig.DEFAULT_INSTANCE);
        }
    }

    static {
        DmSegConfig defaultInstance = new DmSegConfig();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(DmSegConfig.class, defaultInstance);
    }
}

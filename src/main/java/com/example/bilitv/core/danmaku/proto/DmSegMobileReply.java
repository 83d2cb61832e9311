package com.example.bilitv.core.danmaku.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.util.List;

/**
 * The danmaku segment reply. Only the repeated elems field is declared; the others are kept as
 * unknown fields.
 */
public final class DmSegMobileReply extends GeneratedMessageLite<DmSegMobileReply, DmSegMobileReply.Builder> implements MessageLiteOrBuilder {
    private static final DmSegMobileReply DEFAULT_INSTANCE;
    public static final int ELEMS_FIELD_NUMBER = 1;
    private static volatile Parser<DmSegMobileReply> PARSER = null;
    private Internal.ProtobufList<DanmakuElem> elems_ = emptyProtobufList();

    private DmSegMobileReply() {
    }

    public List<DanmakuElem> getElemsList() {
        return this.elems_;
    }

    public static DmSegMobileReply parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (DmSegMobileReply) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new DmSegMobileReply();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001\u001b", new Object[]{"elems_", DanmakuElem.class});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<DmSegMobileReply> tmpPARSER = PARSER;
                if (tmpPARSER == null) {
                    synchronized (DmSegMobileReply.class) {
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

    public static final class Builder extends GeneratedMessageLite.Builder<DmSegMobileReply, Builder> implements MessageLiteOrBuilder {
        private Builder() {
            super(DmSegMobileReply.DEFAULT_INSTANCE);
        }
    }

    static {
        DmSegMobileReply defaultInstance = new DmSegMobileReply();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(DmSegMobileReply.class, defaultInstance);
    }
}

package com.example.bilitv.core.danmaku.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

/**
 * One danmaku of a segment reply. Only the fields the app reads are declared; the others are kept
 * as unknown fields.
 */
public final class DanmakuElem extends GeneratedMessageLite<DanmakuElem, DanmakuElem.Builder> implements MessageLiteOrBuilder {
    public static final int COLOR_FIELD_NUMBER = 5;
    public static final int CONTENT_FIELD_NUMBER = 7;
    private static final DanmakuElem DEFAULT_INSTANCE;
    public static final int FONTSIZE_FIELD_NUMBER = 4;
    public static final int ID_FIELD_NUMBER = 1;
    public static final int MODE_FIELD_NUMBER = 3;
    private static volatile Parser<DanmakuElem> PARSER = null;
    public static final int PROGRESS_FIELD_NUMBER = 2;
    public static final int WEIGHT_FIELD_NUMBER = 9;
    private int color_;
    private String content_ = "";
    private int fontsize_;
    private long id_;
    private int mode_;
    private int progress_;
    private int weight_;

    private DanmakuElem() {
    }

    public long getId() {
        return this.id_;
    }

    public int getProgress() {
        return this.progress_;
    }

    public int getMode() {
        return this.mode_;
    }

    public int getFontsize() {
        return this.fontsize_;
    }

    public int getColor() {
        return this.color_;
    }

    public String getContent() {
        return this.content_;
    }

    public int getWeight() {
        return this.weight_;
    }

    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new DanmakuElem();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0007\u0000\u0000\u0001\t\u0007\u0000\u0000\u0000\u0001\u0002\u0002\u0004\u0003\u0004\u0004\u0004\u0005\u000b\u0007\u0208\t\u0004", new Object[]{"id_", "progress_", "mode_", "fontsize_", "color_", "content_", "weight_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<DanmakuElem> tmpPARSER = PARSER;
                if (tmpPARSER == null) {
                    synchronized (DanmakuElem.class) {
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

    public static final class Builder extends GeneratedMessageLite.Builder<DanmakuElem, Builder> implements MessageLiteOrBuilder {
        private Builder() {
            super(DanmakuElem.DEFAULT_INSTANCE);
        }
    }

    static {
        DanmakuElem defaultInstance = new DanmakuElem();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(DanmakuElem.class, defaultInstance);
    }
}

package com.example.bilitv.core.danmaku.proto;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/**
 * One danmaku of a segment reply. Only the fields the app reads are kept; the others are skipped.
 */
public final class DanmakuElem {
    public static final int ID_FIELD_NUMBER = 1;
    public static final int PROGRESS_FIELD_NUMBER = 2;
    public static final int MODE_FIELD_NUMBER = 3;
    public static final int FONTSIZE_FIELD_NUMBER = 4;
    public static final int COLOR_FIELD_NUMBER = 5;
    public static final int CONTENT_FIELD_NUMBER = 7;
    public static final int WEIGHT_FIELD_NUMBER = 9;
    private long id_;
    private int progress_;
    private int mode_;
    private int fontsize_;
    private int color_;
    private String content_ = "";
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

    static DanmakuElem parseFrom(CodedInputStream input) throws IOException {
        DanmakuElem elem = new DanmakuElem();
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    return elem;
                case ID_FIELD_NUMBER << 3 | 0:
                    elem.id_ = input.readInt64();
                    break;
                case PROGRESS_FIELD_NUMBER << 3 | 0:
                    elem.progress_ = input.readInt32();
                    break;
                case MODE_FIELD_NUMBER << 3 | 0:
                    elem.mode_ = input.readInt32();
                    break;
                case FONTSIZE_FIELD_NUMBER << 3 | 0:
                    elem.fontsize_ = input.readInt32();
                    break;
                case COLOR_FIELD_NUMBER << 3 | 0:
                    elem.color_ = input.readUInt32();
                    break;
                case CONTENT_FIELD_NUMBER << 3 | 2:
                    elem.content_ = input.readStringRequireUtf8();
                    break;
                case WEIGHT_FIELD_NUMBER << 3 | 0:
                    elem.weight_ = input.readInt32();
                    break;
                default:
                    if (!input.skipField(tag)) {
                        return elem;
                    }
            }
        }
    }
}

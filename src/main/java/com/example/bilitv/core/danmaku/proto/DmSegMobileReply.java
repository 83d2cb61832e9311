package com.example.bilitv.core.danmaku.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The danmaku segment reply. Only the repeated elems field is read; the others are skipped.
 */
public final class DmSegMobileReply {
    public static final int ELEMS_FIELD_NUMBER = 1;
    private final List<DanmakuElem> elems_;

    private DmSegMobileReply(List<DanmakuElem> elems) {
        this.elems_ = Collections.unmodifiableList(elems);
    }

    public List<DanmakuElem> getElemsList() {
        return this.elems_;
    }

    public static DmSegMobileReply parseFrom(byte[] data) throws InvalidProtocolBufferException {
        CodedInputStream input = CodedInputStream.newInstance(data);
        List<DanmakuElem> elems = new ArrayList<>();
        try {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    break;
                }
                if (tag == (ELEMS_FIELD_NUMBER << 3 | 2)) {
                    int limit = input.pushLimit(input.readRawVarint32());
                    elems.add(DanmakuElem.parseFrom(input));
                    input.checkLastTagWas(0);
                    input.popLimit(limit);
                } else if (!input.skipField(tag)) {
                    break;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            throw e;
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(e);
        }
        return new DmSegMobileReply(elems);
    }
}

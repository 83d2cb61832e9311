/*
 * Read-only accessors shared by the danmaku view message and its builder, so code can read either
 * one.
 */
package com.example.bilitv.core.danmaku.proto;

import com.google.protobuf.MessageLiteOrBuilder;

public interface DmViewInfoOrBuilder extends MessageLiteOrBuilder {
    int getClosed();

    /**
     * When the field is unset, DmViewInfo returns an empty default instead of null, so check
     * hasDmSge.
     */
    DmSegConfig getDmSge();

    int getGeobSwitch();

    int getRealName();

    int getSubtitleSwitch();

    boolean hasDmSge();
}

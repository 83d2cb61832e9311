/*
 * Non-instantiable holder whose registerAllExtensions hook leaves the passed ExtensionRegistryLite
 * untouched.
 */
package com.example.bilitv.core.danmaku.proto;

import com.google.protobuf.ExtensionRegistryLite;

public final class DanmakuProto {
    private DanmakuProto() {}

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
        // 这里不注册任何扩展。
    }
}

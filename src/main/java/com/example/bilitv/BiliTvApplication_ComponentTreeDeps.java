/*
 * Empty final class with no members, state or behavior.
 */
package com.example.bilitv;

public final class BiliTvApplication_ComponentTreeDeps {
}

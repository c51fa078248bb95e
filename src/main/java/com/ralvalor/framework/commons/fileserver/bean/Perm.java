/*
 * Defines two access levels, each carrying a fixed integer code that value() returns.
 */
package com.ralvalor.framework.commons.fileserver.bean;

/**
 * @Title: Perm
 * @Package com.ralvalor.framework.commons.fileserver.bean
 * @Description: 权限枚举描述
 *
 */
public enum Perm {
    /**
     * Codes come from the constructor argument, not from declaration order or ordinal().
     */
    PRIVATE(0), PUBLIC(1);

    private int value;

    Perm(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }
}

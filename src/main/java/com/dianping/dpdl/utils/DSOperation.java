/*
 * Enumerates datasource operations, READ and WRITE, each holding a private numeric code.
 */
package com.dianping.dpdl.utils;

public enum DSOperation {
    READ(1), WRITE(2);

    private int op;

    private DSOperation(int op) {
        this.op = op;
    }

}

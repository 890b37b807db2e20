/*
 * Wraps a long of flag bits from the control config; -1 marks all as enabled, as does the no-arg
 * constructor, and hasFlag tests a single bit through ReportLog.isBitSet.
 */
package com.qihoo.sdk.report.control;

import com.qihoo.sdk.report.common.ReportLog;

public class FlagSet {
    private Boolean allEnabled = false;
    private long bits;

    public FlagSet() {
        this.allEnabled = true;
    }

    public FlagSet(long flags) {
        this.bits = flags;
        this.allEnabled = Boolean.valueOf(flags == -1l);
    }

    public boolean hasFlag(int i) {
        return ReportLog.isBitSet(this.bits, i);
    }

    public Boolean getAllEnabled() {
        return this.allEnabled;
    }

    public long getBits() {
        return bits;
    }

    @Override
    public String toString() {
        return Long.toBinaryString(this.bits);
    }
}

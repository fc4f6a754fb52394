package com.gallelin.api.request;

import com.gallelin.api.util.StackTrace;

/**
 * 攻击信息，由{@link Builder}构造，构造时记录调用栈
 */
public class AttackInfo {

    private final Context context;
    private final String metaInfo;
    private final String payload;
    private final boolean blocked;
    private final String algorithm;
    private final String attackType;
    private final String extend;
    private final AttackLevelEnum level;
    private final String[] stackTrace;

    /**
     * Values are copied out of the builder, so later setter calls do not change an info that is
     * already built. The Context object itself is shared, not copied.
     */
    private AttackInfo(Builder builder) {
        this.context = builder.context;
        this.metaInfo = builder.metaInfo;
        this.payload = builder.payload;
        this.blocked = builder.blocked;
        this.algorithm = builder.algorithm;
        this.attackType = builder.attackType;
        this.extend = builder.extend;
        this.level = builder.level;
        // The stack is taken when build() runs, so build inside the hooked call; an info built
        // later shows the later caller.
        this.stackTrace = StackTrace.getStackTraceString(true);
    }

    public Context getContext() {
        return context;
    }

    public String getMetaInfo() {
        return metaInfo;
    }

    public String getPayload() {
        return payload;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getAttackType() {
        return attackType;
    }

    public String getExtend() {
        return extend;
    }

    public AttackLevelEnum getLevel() {
        return level;
    }

    /**
     * Returns the internal array itself, so a caller that changes it changes this info's trace.
     */
    public String[] getStackTrace() {
        return stackTrace;
    }

    /**
     * Unset fields stay null and blocked stays false.
     */
    public static class Builder {
        private Context context;
        private String metaInfo;
        private String payload;
        private boolean blocked;
        private String algorithm;
        private String attackType;
        private String extend;
        private AttackLevelEnum level;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setMetaInfo(String metaInfo) {
            this.metaInfo = metaInfo;
            return this;
        }

        public Builder setPayload(String payload) {
            this.payload = payload;
            return this;
        }

        public Builder setBlocked(boolean blocked) {
            this.blocked = blocked;
            return this;
        }

        public Builder setAlgorithm(String algorithm) {
            this.algorithm = algorithm;
            return this;
        }

        public Builder setAttackType(String attackType) {
            this.attackType = attackType;
            return this;
        }

        public Builder setExtend(String extend) {
            this.extend = extend;
            return this;
        }

        public Builder setLevel(AttackLevelEnum level) {
            this.level = level;
            return this;
        }

        public AttackInfo build() {
            return new AttackInfo(this);
        }
    }
}

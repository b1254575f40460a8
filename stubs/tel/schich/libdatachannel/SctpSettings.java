// Stand-in for the native WebRTC binding's process-wide usrsctp settings.
package tel.schich.libdatachannel;

public record SctpSettings(int minRetransmitTimeoutMs, boolean cwndBasedMaxBurst) {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private int minRetransmitTimeoutMs = 1000;
        private boolean cwndBasedMaxBurst = true;

        public Builder minRetransmitTimeoutMs(int minRetransmitTimeoutMs) {
            this.minRetransmitTimeoutMs = minRetransmitTimeoutMs;
            return this;
        }

        public Builder cwndBasedMaxBurst(boolean cwndBasedMaxBurst) {
            this.cwndBasedMaxBurst = cwndBasedMaxBurst;
            return this;
        }

        public SctpSettings build() {
            return new SctpSettings(this.minRetransmitTimeoutMs, this.cwndBasedMaxBurst);
        }
    }
}

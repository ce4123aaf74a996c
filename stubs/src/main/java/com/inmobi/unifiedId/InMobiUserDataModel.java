// Stand-in for the InMobi SDK (ad service, not rebuilt).
package com.inmobi.unifiedId;

import java.util.Map;

public class InMobiUserDataModel {
    private final Map<String, String> extras;

    private InMobiUserDataModel(Map<String, String> extras) {
        this.extras = extras;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public static class Builder {
        private Map<String, String> extras;

        public Builder extras(Map<String, String> extras) {
            this.extras = extras;
            return this;
        }

        public InMobiUserDataModel build() {
            return new InMobiUserDataModel(extras);
        }
    }
}

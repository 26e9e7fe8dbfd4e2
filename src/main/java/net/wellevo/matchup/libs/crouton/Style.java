/*
 * Immutable look of a crouton, made through its Builder. Three ready-made styles cover alerts,
 * confirmations and information.
 */
package net.wellevo.matchup.libs.crouton;

/**
 * Look and timing of a Crouton: its background colour and how long it stays on screen.
 */
public class Style {
    public static final Style ALERT = new Builder().setBackgroundColorValue(0xffcc0000).setDuration(5000).build();
    /**
     * CONFIRM and INFO keep the builder's 3000 ms. Only ALERT stays longer, at 5000 ms.
     */
    public static final Style CONFIRM = new Builder().setBackgroundColorValue(0xff669900).build();
    public static final Style INFO = new Builder().setBackgroundColorValue(0xff0099cc).build();

    /**
     * Package-private so Crouton.showText can read them directly.
     */
    final int backgroundColorValue;
    final int durationInMilliseconds;

    private Style(Builder builder) {
        backgroundColorValue = builder.backgroundColorValue;
        durationInMilliseconds = builder.durationInMilliseconds;
    }

    public static class Builder {
        private int backgroundColorValue = 0xff0099cc;
        private int durationInMilliseconds = 3000;

        /** Takes an ARGB colour value (not a resource id). */
        public Builder setBackgroundColorValue(int backgroundColorValue) {
            this.backgroundColorValue = backgroundColorValue;
            return this;
        }

        /**
         * Package-private, so only code in this package can change the duration. Public callers
         * get the default.
         */
        Builder setDuration(int durationInMilliseconds) {
            this.durationInMilliseconds = durationInMilliseconds;
            return this;
        }

        public Style build() {
            return new Style(this);
        }
    }
}

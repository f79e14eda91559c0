package app.ads.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Contains global request configuration settings.
 */
public class RequestConfiguration{

    /**
     * Fixed-size list from Arrays.asList: add and remove throw UnsupportedOperationException.
     */
    public static final List<String> ALLOWED_CONTENT_RATINGS = Arrays.asList(
            "MA", "T", "PG", "G"
    );

    private final String contentRating;
    private final TriState tagForChildDirected;
    private final int maxValue;
    private final int maxCount;
    private final List<String> testDeviceIds;

    /**
     * Defines request settings.
     */
    public static class RequestConfigurationBuilder{

        private String contentRating = null;
        private final List<String> testDeviceIds = new ArrayList<String>();
        private TriState tagForChildDirected = TriState.DEFAULT;
        /**
         * The -1 defaults reach the built configuration unless they are overwritten first.
         */
        private int maxValue = -1;
        private int maxCount = -1;

        /** Constructor */
        public RequestConfigurationBuilder() {
        }

        /** Returns a {@code RequestConfiguration} built from this {@code Builder}. */
        public RequestConfiguration build() {
            // The builder's own test ID list is passed, not a copy; the getter below copies it on
            // each read.
            return new RequestConfiguration(
                maxValue, maxCount, contentRating, testDeviceIds, tagForChildDirected, null
            );
        }
    }

    /**
     * Defines whether a setting will be enabled or disabled.
     */
    public enum TriState {
        /** Default setting. */
        DEFAULT(0),
        /** Marked for enabling this setting. */
        ENABLED(1),
        /** Marked for disabling this setting. */
        DISABLED(2);

        /**
         * The ints are fixed here rather than taken from ordinal(), so reordering the constants
         * does not change getValue.
         */
        private final int value;

        private TriState(int value) {
            this.value = value;
        }

        /** @return The int value of this setting */
        public int getValue() {
            return value;
        }
    }

    /**
     * Package-private, so code outside app.ads.core gets instances from the builder.
     */
    RequestConfiguration(
            int maxValue,
            int maxCount,
            String contentRating,
            List<String> testDeviceIds,
            TriState tagForChildDirected,
            RequestExtras extras) {
        this.maxValue = maxValue;
        this.maxCount = maxCount;
        this.contentRating = contentRating;
        this.testDeviceIds = testDeviceIds;
        this.tagForChildDirected = tagForChildDirected;
    }

    /** @return The content rating set on the ads, or an empty string */
    public String getContentRating() {
        // A null rating is reported as an empty string, so callers never get null here.
        return contentRating == null ? "" : contentRating;
    }

    /** @return The Tag for Child Directed Treatment */
    public TriState getTagForChildDirected() {
        return tagForChildDirected;
    }

    /**
     * @return The max value
     * */
    public int getMaxValue(){ return maxValue; };

    /** @return The max count */
    public int getMaxCount(){ return maxCount; };

    /** @return A copy of the test device IDs */
    public List<String> getTestDeviceIds() {
        // Returns a fresh copy on every call; changing it does not alter this configuration.
        return new ArrayList<String>(testDeviceIds);
    }


}

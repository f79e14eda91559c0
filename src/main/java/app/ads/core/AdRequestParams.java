/*
 * An empty parameter object with a private constructor, so the nested builder, which sets nothing,
 * is the only way to get one.
 */
package app.ads.core;

/**
 * Parameters of one ad request, made by AdRequestBuilder.
 */
public final class AdRequestParams{

    private AdRequestParams() {
    }

    public static final class AdRequestBuilder{

        public AdRequestParams build() {
            return new AdRequestParams();
        }
    }

}

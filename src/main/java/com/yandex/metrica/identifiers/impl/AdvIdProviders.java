/*
 * Looks up an advertising-identifier source by provider name and returns its result as a Bundle;
 * the name-to-source map is fixed at construction, either as given or as the three built-in
 * sources.
 */
package com.yandex.metrica.identifiers.impl;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;

import kotlin.collections.MapsKt;

/**
 * Maps a provider name to its identifier source.
 */
public final class AdvIdProviders {
    /**
     * Raw map from provider name to source; getAdvId casts each value it finds to AdvIdSource.
     */
    private final Map providers;

    public AdvIdProviders(Map providers) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(providers, "providers");
        this.providers = providers;
    }

    /**
     * Returns null when no source is registered under the name, or when the source produces no
     * result.
     */
    public final Bundle getAdvId(Context context, String provider) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        AdvIdSource source = (AdvIdSource) this.providers.get(provider);
        if (source == null) {
            return null;
        }
        AdvIdResult result = source.fetch(context);
        return result == null ? null : result.toBundle();
    }

    // When bit 0 of the mask is set, the default google, huawei and yandex sources are used
    public AdvIdProviders(Map providers, int mask) {
        // Any mask with bit 0 clear, e.g. 0 or 2, keeps the given map; with bit 0 set the given
        // map is ignored entirely.
        this((mask & 1) != 0
                ? MapsKt.mapOf(kotlin.TuplesKt.to("google", new GoogleAdvIdSource()), kotlin.TuplesKt.to("huawei", new HuaweiAdvIdSource()), kotlin.TuplesKt.to("yandex", new YandexAdvIdSource()))
                : providers);
    }
}

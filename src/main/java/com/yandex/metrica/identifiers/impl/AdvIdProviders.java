package com.yandex.metrica.identifiers.impl;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;

import kotlin.collections.MapsKt;

/**
 * Maps a provider name to its identifier source.
 */
public final class h_2 {
    private final Map a;

    public h_2(Map map) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(map, "providers");
        this.a = map;
    }

    /**
     * Returns null when no source is registered under the name, or when the source produces no
     * result.
     */
    public final Bundle a(Context context, String str) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        i_2 source = (i_2) this.a.get(str);
        if (source == null) {
            return null;
        }
        g_2 result = source.a(context);
        return result == null ? null : result.a();
    }

    // When bit 0 of the mask is set, the default google, huawei and yandex sources are used
    public h_2(Map map, int i3) {
        this((i3 & 1) != 0
                ? MapsKt.mapOf(kotlin.TuplesKt.to("google", new k_2()), kotlin.TuplesKt.to("huawei", new r_2()), kotlin.TuplesKt.to("yandex", new o_2()))
                : map);
    }
}

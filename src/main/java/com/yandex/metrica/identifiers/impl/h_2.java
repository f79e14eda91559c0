package com.yandex.metrica.identifiers.impl;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;

import z2.H_2;

/**
 * Maps a provider name to its identifier source.
 */
public final class h_2 {
    private final Map a;

    public h_2(Map map) {
        I2.n_2.g(map, "providers");
        this.a = map;
    }

    /**
     * Returns null when no source is registered under the name, or when the source produces no
     * result.
     */
    public final Bundle a(Context context, String str) {
        I2.n_2.g(context, "context");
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
                ? H_2.f(y2.p_2.a("google", new k_2()), y2.p_2.a("huawei", new r_2()), y2.p_2.a("yandex", new o_2()))
                : null);
    }
}

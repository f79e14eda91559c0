// Stand-in for the Google Mobile Ads SDK's internal video options parcel zzfk: b = start muted,
// c = custom controls requested, d = click to expand requested.
package com.google.android.gms.ads.internal.client;

public final class zzfk {
    public boolean b;
    public boolean c;
    public boolean d;
}

// Stand-in for the GMA marker type passed to zzdnw's constructor.
package com.google.android.gms.internal.ads;

final class zzdnv {
}

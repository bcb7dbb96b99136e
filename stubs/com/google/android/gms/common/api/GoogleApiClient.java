// Stand-in for Google Play services' GoogleApiClient, not the real library: only the type GameHelper hands to Games.
package com.google.android.gms.common.api;

public class GoogleApiClient {
}

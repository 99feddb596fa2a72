package com.android.suileyoo.opensdk.count;

/**
 * Created once by RenvaVan's static block; it holds no state of its own.
 */
final class CountBootstrap {
}

package com.dorvarel.radioscatolicas;

/**
 * Marks a service the screen can keep as its metadata loader (AudioCacheService). Nothing calls
 * a method through it, so it declares none.
 */
public interface MetadataLoader {
}

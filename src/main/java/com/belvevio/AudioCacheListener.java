package com.belvevio;

/**
 * Implemented by AudioCacheService. Nothing calls through it, so it declares no member.
 */
public interface AudioCacheListener {
}

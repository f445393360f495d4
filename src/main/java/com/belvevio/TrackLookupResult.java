/*
 * A mutable list of TrackInfo; TrackLookup adds exactly one entry before handing it on.
 */
package com.belvevio;

import java.util.ArrayList;
import java.util.List;

/**
 * The TrackInfo entries a TrackLookup found.
 */
public class TrackLookupResult {
    public final List<TrackInfo> tracks = new ArrayList<TrackInfo>();
}

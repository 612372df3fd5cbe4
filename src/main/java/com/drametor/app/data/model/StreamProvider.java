/*
 * Defines the fixed set of stream providers, each pairing an id string with a label, and offers
 * two ways to get a provider: next() steps to the following one in a closed cycle, and
 * Companion.fromId turns an id string back into a constant by scanning the entries list in
 * declaration order, with AUTO as the fallback.
 */
package com.drametor.app.data.model;

import java.util.Iterator;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public enum StreamProvider {
    AUTO("auto", "All Servers (Auto)"),
    MOVIEBOX("moviebox", "Alta HD"),
    VIDEODOWNLOADER("videodownloader", "Alta Ultra"),
    ATLANTIC("atlantic", "Alta Fast");
    
    /**
     * fromId compares this value against the caller's string, so each constant's id must stay
     * distinct for a lookup to pick one provider.
     */
    @org.jetbrains.annotations.NotNull()
    private final java.lang.String id;
    @org.jetbrains.annotations.NotNull()
    private final java.lang.String label;
    @org.jetbrains.annotations.NotNull()
    private static final EnumEntries<StreamProvider> entries = EnumEntriesKt.enumEntries(values());
    @org.jetbrains.annotations.NotNull()
    public static final com.drametor.app.data.model.StreamProvider.Companion Companion = new Companion(null);
    
    StreamProvider(java.lang.String id, java.lang.String label) {
        this.id = id;
        this.label = label;
    }
    
    @org.jetbrains.annotations.NotNull()
    public final java.lang.String getId() {
        return id;
    }
    
    @org.jetbrains.annotations.NotNull()
    public final java.lang.String getLabel() {
        return label;
    }
    
    @org.jetbrains.annotations.NotNull()
    public static EnumEntries<StreamProvider> getEntries() {
        return entries;
    }
    
    /** Cycles through the providers in declaration order, wrapping back to AUTO. */
    @org.jetbrains.annotations.NotNull()
    public final com.drametor.app.data.model.StreamProvider next() {
        switch (this) {
            case AUTO:
                return MOVIEBOX;
            case MOVIEBOX:
                return VIDEODOWNLOADER;
            case VIDEODOWNLOADER:
                return ATLANTIC;
            case ATLANTIC:
                return AUTO;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
    
    public static final class Companion {
        
        /**
         * Ignores its argument and delegates to the private constructor; the Companion field is
         * created through it with null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
        
        private Companion() {
            super();
        }
        
        /** Finds the provider whose id matches the trimmed input, falling back to AUTO. */
        @org.jetbrains.annotations.NotNull()
        public final com.drametor.app.data.model.StreamProvider fromId(@org.jetbrains.annotations.Nullable()
        java.lang.String provider) {
            // The loop stops at the first candidate whose id passes the comparison, so match holds
            // at most one provider.
            Iterator iterator = StreamProvider.getEntries().iterator();
            StreamProvider match = null;
            while (iterator.hasNext()) {
                StreamProvider candidate = (StreamProvider) iterator.next();
                java.lang.String trimmed = null;
                // For null input, trimmed stays null and is passed as-is to the comparison on the
                // next check.
                if (provider != null) {
                    trimmed = StringsKt.trim(provider).toString();
                }
                if (Intrinsics.areEqual(candidate.getId(), trimmed)) {
                    match = candidate;
                    break;
                }
            }
            // Returns AUTO whenever the loop finds no match.
            return match == null ? StreamProvider.AUTO : match;
        }
    }
}

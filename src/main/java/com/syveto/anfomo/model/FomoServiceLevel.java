package com.syveto.anfomo.model;

/**
 * Enumerator for the different levels of service.
 */
public enum FomoServiceLevel {
    /**
     * Declaration order fixes ordinal(), so reordering changes any ordinal-based storage or
     * comparison.
     */
    NORMAL,
    PRO,
    EXTENDED,
    UNLIMITED
}

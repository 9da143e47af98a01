package com.syveto.anfomo.model;

/**
 * Enumeration that represents the gender of the user.
 */
public enum Gender
{
    /**
     * Declaration order fixes ordinal(), so reordering changes any ordinal-based storage or
     * comparison.
     */
    MALE,
    FEMALE
}

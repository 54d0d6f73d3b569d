/*
 * Stand-in for the IGAWorks SDK, which the game adds at build time. An analytics service: each
 * call logs what it got under its class name as the log tag; listeners are kept.
 */
package com.igaworks.adbrix.interfaces;

public interface ADBrixInterface {
    /** Resolved by index: values()[i]. */
    enum CohortVariable {
        COHORT_1, COHORT_2, COHORT_3
    }
}

/*
 * Declares an empty class that has no members, state or behavior.
 */
package com.example.bilitv.core.subtitle

class BccCueExternalSyntheticBackport0

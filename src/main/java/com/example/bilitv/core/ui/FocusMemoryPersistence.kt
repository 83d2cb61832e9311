/*
 * Contract for reading and writing the whole list of focus memories.
 */
package com.example.bilitv.core.ui

import com.example.bilitv.core.model.FocusMemory

interface FocusMemoryPersistence {
    fun read(): List<FocusMemory>
    fun write(memories: List<FocusMemory>)
}

package com.example.bilitv.core.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The modules of one feed item; each module is null when absent.
 */
@Serializable
data class DynamicModules(
    @SerialName("module_author") val moduleAuthor: DynamicModuleAuthor? = null,
    @SerialName("module_dynamic") val moduleDynamic: DynamicModuleDynamic? = null,
    @SerialName("module_archive") val moduleArchive: DynamicModuleArchive? = null,
)

@Serializable
data class DynamicModuleDynamic(
    val major: DynamicMajor? = null,
)

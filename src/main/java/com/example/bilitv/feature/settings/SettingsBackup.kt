/*
 * Defines private constants for a backup schema version and a 64 KiB limit.
 */
package com.example.bilitv.feature.settings

private const val BACKUP_SCHEMA_VERSION = 9

private const val MAX_BACKUP_BYTES = 64 * 1024

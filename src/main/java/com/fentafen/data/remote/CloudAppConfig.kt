package com.fentafen.data.remote

/**
 * CloudAppConfig — remotely controlled app settings.
 *
 * Every field has a default so a missing field still yields a usable config.
 */
data class CloudAppConfig(
    // ── Maintenance ───────────────────────────────────────────────────────────
    val isMaintenanceMode: Boolean = false,

    // Title shown at the top of the maintenance modal
    val maintenanceTitle: String = "🚧 FentaFen Under Maintenance",

    // Body text shown inside the modal
    val maintenanceMessage: String = "FentaFen is receiving a few improvements. Please check back shortly.",

    // What the action button does, e.g. "CLOSE_APP"
    val buttonAction: String = "CLOSE_APP",

    // Label for the action button
    val buttonText: String = "Close App",

    // ── App Updater ───────────────────────────────────────────────────────────
    // Minimum version string this build must meet.
    val minRequiredVersion: String = "1.0.0",

    // Latest available version string.
    val latestVersion: String = "1.0.0",

    // Whether the update is forced.
    val isForceUpdate: Boolean = false,

    // Update dialog headline
    val updateTitle: String = "🚀 Major Update Required",

    // Update dialog body
    val updateChangelog: String = "• Softer FentaFen design\n• Clear, unboxed synced lyrics\n• Simpler discovery and settings\n• Security and reliability improvements",

    // Download URL
    val updateUrl: String = "https://updates.example/download",

    // ── Infrastructure Announcements ──────────────────────────────────────────
    val announcementActive: Boolean = false,
    val announcementText: String = "Find your next favorite in FentaFen.",
    val announcementId: String = "",
    val announcementImageUrl: String = "",
    val announcementButtonText: String = "",
    val announcementButtonUrl: String = "",
    val announcementExpiresAt: String = "",

    // Audio server selection mode
    val audioServerMode: String = "AUTO_BALANCED"
)

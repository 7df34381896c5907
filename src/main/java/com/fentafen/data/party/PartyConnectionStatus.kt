/*
 * Four connection phases that a listening party state can report.
 */
package com.fentafen.data.party

enum class PartyConnectionStatus { IDLE, CONNECTING, CONNECTED, ERROR }

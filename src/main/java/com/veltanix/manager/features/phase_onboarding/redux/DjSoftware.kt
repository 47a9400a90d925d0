/*
 * The DJ programs a tutorial can have a tab for.
 */
package com.veltanix.manager.features.phase_onboarding.redux

enum class DjSoftware { REKORDBOX, SERATO, TRAKTOR, VIRTUAL_DJ }

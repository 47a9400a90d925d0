/*
 * Maps each Phase Essential illustration name to a DrawableResource that points at one bundled
 * image in this resource package's composeResources folder. Each image gets a private Lazy that
 * builds its DrawableResource on first read. It also gets a property on PhaseEssentialRes.drawable
 * that returns that same cached instance through property delegation. Every entry lists a single
 * ResourceItem with no qualifiers, so one file serves all locales, themes and densities. The path
 * prefix must stay identical to the one PhaseEssentialRes.readBytes adds, or the two will look in
 * different folders.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
package com.veltanix.manager.product.phaseessential.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ResourceItem

/**
 * lazy with its default mode runs the initializer once, so every read of the property shares one
 * DrawableResource. The id string and the file path both repeat the image name, so renaming the
 * image means updating both of them together.
 */
private val illu_essential_2d_receiver_without_remotesLazy: Lazy<DrawableResource> = lazy { DrawableResource("drawable:illu_essential_2d_receiver_without_remotes", setOf(
    ResourceItem(setOf(), "composeResources/com.veltanix.manager.product.phaseessential.resources/drawable/illu_essential_2d_receiver_without_remotes.webp", -1, -1),
)) }

/**
 * Declared as an extension on the drawable object rather than as a member, so callers write
 * PhaseEssentialRes.drawable plus the name. The getter delegates to the Lazy above and returns the
 * same instance on every read.
 */
public val PhaseEssentialRes.drawable.illu_essential_2d_receiver_without_remotes: DrawableResource by illu_essential_2d_receiver_without_remotesLazy

private val illu_phase_essential_high_defLazy: Lazy<DrawableResource> = lazy { DrawableResource("drawable:illu_phase_essential_high_def", setOf(
    ResourceItem(setOf(), "composeResources/com.veltanix.manager.product.phaseessential.resources/drawable/illu_phase_essential_high_def.webp", -1, -1),
)) }

public val PhaseEssentialRes.drawable.illu_phase_essential_high_def: DrawableResource by illu_phase_essential_high_defLazy

private val illu_phase_essential_left_remote_cutoutLazy: Lazy<DrawableResource> = lazy { DrawableResource("drawable:illu_phase_essential_left_remote_cutout", setOf(
    ResourceItem(setOf(), "composeResources/com.veltanix.manager.product.phaseessential.resources/drawable/illu_phase_essential_left_remote_cutout.webp", -1, -1),
)) }

public val PhaseEssentialRes.drawable.illu_phase_essential_left_remote_cutout: DrawableResource by illu_phase_essential_left_remote_cutoutLazy

private val illu_phase_essential_low_defLazy: Lazy<DrawableResource> = lazy { DrawableResource("drawable:illu_phase_essential_low_def", setOf(
    ResourceItem(setOf(), "composeResources/com.veltanix.manager.product.phaseessential.resources/drawable/illu_phase_essential_low_def.webp", -1, -1),
)) }

public val PhaseEssentialRes.drawable.illu_phase_essential_low_def: DrawableResource by illu_phase_essential_low_defLazy

private val illu_phase_essential_remoteLazy: Lazy<DrawableResource> = lazy { DrawableResource("drawable:illu_phase_essential_remote", setOf(
    ResourceItem(setOf(), "composeResources/com.veltanix.manager.product.phaseessential.resources/drawable/illu_phase_essential_remote.webp", -1, -1),
)) }

public val PhaseEssentialRes.drawable.illu_phase_essential_remote: DrawableResource by illu_phase_essential_remoteLazy

private val illu_phase_essential_remote_wide_led_stripLazy: Lazy<DrawableResource> = lazy { DrawableResource("drawable:illu_phase_essential_remote_wide_led_strip", setOf(
    ResourceItem(setOf(), "composeResources/com.veltanix.manager.product.phaseessential.resources/drawable/illu_phase_essential_remote_wide_led_strip.webp", -1, -1),
)) }

public val PhaseEssentialRes.drawable.illu_phase_essential_remote_wide_led_strip: DrawableResource by illu_phase_essential_remote_wide_led_stripLazy

private val illu_phase_essential_right_remote_cutoutLazy: Lazy<DrawableResource> = lazy { DrawableResource("drawable:illu_phase_essential_right_remote_cutout", setOf(
    ResourceItem(setOf(), "composeResources/com.veltanix.manager.product.phaseessential.resources/drawable/illu_phase_essential_right_remote_cutout.webp", -1, -1),
)) }

public val PhaseEssentialRes.drawable.illu_phase_essential_right_remote_cutout: DrawableResource by illu_phase_essential_right_remote_cutoutLazy

/**
 * The with-left, with-right and with-remotes images follow the same single-variant pattern. Each
 * keeps its own Lazy, so reading one never builds the others.
 */
private val illu_phase_essential_with_left_remoteLazy: Lazy<DrawableResource> = lazy { DrawableResource("drawable:illu_phase_essential_with_left_remote", setOf(
    ResourceItem(setOf(), "composeResources/com.veltanix.manager.product.phaseessential.resources/drawable/illu_phase_essential_with_left_remote.webp", -1, -1),
)) }

public val PhaseEssentialRes.drawable.illu_phase_essential_with_left_remote: DrawableResource by illu_phase_essential_with_left_remoteLazy

private val illu_phase_essential_with_remotesLazy: Lazy<DrawableResource> = lazy { DrawableResource("drawable:illu_phase_essential_with_remotes", setOf(
    ResourceItem(setOf(), "composeResources/com.veltanix.manager.product.phaseessential.resources/drawable/illu_phase_essential_with_remotes.webp", -1, -1),
)) }

public val PhaseEssentialRes.drawable.illu_phase_essential_with_remotes: DrawableResource by illu_phase_essential_with_remotesLazy

private val illu_phase_essential_with_right_remoteLazy: Lazy<DrawableResource> = lazy { DrawableResource("drawable:illu_phase_essential_with_right_remote", setOf(
    ResourceItem(setOf(), "composeResources/com.veltanix.manager.product.phaseessential.resources/drawable/illu_phase_essential_with_right_remote.webp", -1, -1),
)) }

public val PhaseEssentialRes.drawable.illu_phase_essential_with_right_remote: DrawableResource by illu_phase_essential_with_right_remoteLazy

private val illu_phase_essential_without_remotesLazy: Lazy<DrawableResource> = lazy { DrawableResource("drawable:illu_phase_essential_without_remotes", setOf(
    ResourceItem(setOf(), "composeResources/com.veltanix.manager.product.phaseessential.resources/drawable/illu_phase_essential_without_remotes.webp", -1, -1),
)) }

public val PhaseEssentialRes.drawable.illu_phase_essential_without_remotes: DrawableResource by illu_phase_essential_without_remotesLazy

/**
 * Unlike the webp entries above, this one is internal, so only this module can read it. It
 * delegates straight to an inline lazy instead of a named private Lazy, and its file is an SVG.
 */
internal val PhaseEssentialRes.drawable.usb_receiver_essential: DrawableResource by lazy { DrawableResource("drawable:usb_receiver_essential", setOf(
    ResourceItem(setOf(), "composeResources/com.veltanix.manager.product.phaseessential.resources/drawable/usb_receiver_essential.svg", -1, -1),
)) }

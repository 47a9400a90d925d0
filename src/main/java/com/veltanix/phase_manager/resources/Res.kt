/*
 * Groups the app's own resource accessors: the string and font objects are receivers for extension
 * properties. Strings are in String0_commonMain.kt; the two fonts below are read whole from this
 * package's composeResources/.../font folder.
 */
@file:OptIn(InternalResourceApi::class)

package com.veltanix.phase_manager.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

object Res {
    public object string
    public object font
}

public val Res.font.Inter_Regular: FontResource by lazy { FontResource("font:Inter_Regular", setOf(
    ResourceItem(setOf(), "composeResources/com.veltanix.phase_manager.resources/font/Inter_Regular.ttf", -1, -1),
)) }

public val Res.font.Poppins_Regular: FontResource by lazy { FontResource("font:Poppins_Regular", setOf(
    ResourceItem(setOf(), "composeResources/com.veltanix.phase_manager.resources/font/Poppins_Regular.ttf", -1, -1),
)) }

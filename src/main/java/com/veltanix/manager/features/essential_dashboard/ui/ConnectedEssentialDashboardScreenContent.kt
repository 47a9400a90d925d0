/*
 * Renders the dashboard for a connected receiver. It collects the app-update and receiver-update
 * flows to decide which banners to show and which aspect ratio to animate toward, then lays out a
 * title, a subtitle and a body area. The body measures its own width and picks one of two layouts:
 * StackedDashboard with CompactRemote descriptors when narrow, or a density-scaled three-column
 * layout with a blurred accent backdrop, two remote sections and the receiver section. Remotes
 * reach either layout only when isDetectedOnDashboard accepts them, and remoteLabel and
 * toRemoteStatus turn each remote into its card text. dashboardMinHeight reports the body's height
 * needs to the enclosing scroll container.
 */
package com.veltanix.manager.features.essential_dashboard.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.snap
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.veltanix.manager.features.app_dev.perf.TrackRecompositions
import com.veltanix.manager.features.app_theme.ui.AppColors
import com.veltanix.manager.features.app_update.redux.AppUpdateAction
import com.veltanix.manager.features.app_update.redux.AppUpdateState
import com.veltanix.manager.features.essential_dashboard.redux.EssentialDashboardAction
import com.veltanix.manager.features.essential_dashboard.redux.EssentialDashboardState.ConnectedEssentialDashboardState
import com.veltanix.manager.features.essential_dashboard.ui.components.CompactDashboardBody
import com.veltanix.manager.features.essential_dashboard.ui.components.CompactDashboardMinHeight
import com.veltanix.manager.features.essential_dashboard.ui.components.CompactRemote
import com.veltanix.manager.features.essential_dashboard.ui.components.DashboardStackBelow
import com.veltanix.manager.features.essential_dashboard.ui.components.EssentialDashboardReceiverSection
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateAction
import com.veltanix.manager.features.essential_update.redux.EssentialUpdateState
import com.veltanix.manager.features.essential_usb.EssentialRemoteState
import com.veltanix.manager.features.essential_usb.firstVisibleLedColor
import com.veltanix.manager.product.ProductFamily
import com.veltanix.manager.product.phaseessential.resources.PhaseEssentialRes
import com.veltanix.manager.product.phaseessential.resources.essential_settings_tab_calibration
import com.veltanix.manager.ui_components.LanguageDropDown
import com.veltanix.manager.ui_components.rememberHasSettled
import com.veltanix.manager.ui_components.dashboard.DashboardBackgroundAccentShape
import com.veltanix.manager.ui_components.dashboard.DashboardColumns
import com.veltanix.manager.ui_components.dashboard.DashboardCurvedLinesBackground
import com.veltanix.manager.ui_components.dashboard.DashboardRemoteSection
import com.veltanix.manager.ui_components.dashboard.DashboardRemoteSide
import com.veltanix.manager.ui_components.dashboard.DashboardRemoteStatus
import com.veltanix.manager.ui_components.dashboard.DashboardSerialText
import com.veltanix.manager.ui_components.dashboard.dashboardDesignWidthPx
import com.veltanix.manager.ui_components.dashboard.dashboardGrowth
import com.veltanix.manager.ui_components.dashboard.dashboardScale
import com.veltanix.manager.ui_components.dashboard.scaledBy
import com.veltanix.manager.ui_components.layouts.BoxWithConstraints
import com.veltanix.manager.ui_components.layouts.UpdateBanner
import com.veltanix.manager.ui_components.layouts.VerticalFitOrScroll
import com.veltanix.manager.ui_components.layouts.fitAspectRatio
import com.veltanix.manager.ui_components.layouts.reportMinHeight
import com.veltanix.manager.ui_components.texts.TitleText
import com.veltanix.phase_manager.resources.Res
import com.veltanix.phase_manager.resources.dashboard_banner_new_app_update
import com.veltanix.phase_manager.resources.dashboard_banner_new_update
import com.veltanix.phase_manager.resources.dashboard_product_name_of_dj
import com.veltanix.phase_manager.resources.dashboard_remote_not_paired
import com.veltanix.phase_manager.resources.dashboard_title
import com.veltanix.phase_manager.resources.remote

import java.util.Locale

import kotlinx.coroutines.flow.StateFlow

import org.jetbrains.compose.resources.stringResource

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Minimum side handed to DashboardColumns in the wide layout; the stacked layout never reads it.
 */
private val DashboardMinSide = 170.dp

/**
 * The dashboard state arrives as a plain value, but both update states arrive as flows and are
 * collected here. Every user interaction leaves only as an action through one of the three
 * dispatch lambdas.
 */
@Composable
fun ConnectedEssentialDashboardScreenContent(
    essentialDashboardState: ConnectedEssentialDashboardState,
    dashboardDispatch: (EssentialDashboardAction) -> Unit,
    appUpdateStateFlow: StateFlow<AppUpdateState>,
    essentialUpdateStateFlow: StateFlow<EssentialUpdateState>,
    appUpdateDispatch: (AppUpdateAction) -> Unit,
    essentialUpdateDispatch: (EssentialUpdateAction) -> Unit,
) {
    // Collecting recomposes this function on each emitted receiver-update state; only its status
    // is kept.
    val essentialUpdateStatus = essentialUpdateStateFlow.collectAsState().value.status
    // Keyed on the status object, so the flag is rebuilt when a new status arrives. An
    // UpdateAvailable marked dismissed counts as no update, so dismissing hides the banner while
    // the status still reports the version.
    val essentialUpdateAvailable = remember(essentialUpdateStatus) {
        derivedStateOf {
            essentialUpdateStatus is EssentialUpdateState.UpdateStatus.UpdateAvailable && !essentialUpdateStatus.dismissed
        }
    }.value
    // The whole app-update state is kept, not just its status, because the banner text and the
    // start-update action read its version names.
    val appUpdateState = appUpdateStateFlow.collectAsState().value
    val appUpdateStatus = appUpdateState.status
    val appUpdateAvailable = remember(appUpdateStatus) {
        derivedStateOf {
            // Same rule as the receiver update: an available app update that has been dismissed
            // counts as none.
            appUpdateStatus is AppUpdateState.AppUpdateStatus.AppUpdateAvailable && !appUpdateStatus.dismissed
        }
    }.value
    // Either update changes the body's geometry, not only the banner area: the flag selects the
    // taller target ratio and is passed to the curved-lines background.
    val updateAvailable = appUpdateAvailable || essentialUpdateAvailable
    TrackRecompositions("essentialDashboard.screen")
    // Snaps to the target ratio until the screen has settled, then springs between ratios.
    val heightSettled = rememberHasSettled()
    // A larger width-to-height ratio gives a shorter body, leaving room for a banner.
    // dashboardMinHeight divides 632 dp by this ratio: at 1.5 that is about 421 dp. At 1.8 it is
    // about 351 dp, so the 358 dp floor applies instead.
    val targetAspectRatio = if (updateAvailable) 1.8f else 1.5f
    // The State object itself, not its value, is passed to fitAspectRatio and read inside the
    // reportMinHeight lambda. Each spring frame therefore reaches layout without rebuilding those
    // lambdas.
    val aspectRatio = animateFloatAsState(
        targetValue = targetAspectRatio,
        animationSpec = if (heightSettled) {
            // The spring stops once it is within 0.01 of the target ratio.
            spring(
                visibilityThreshold = 0.01f,
            )
        } else {
            snap()
        },
        label = "aspectRatio",
    )
    VerticalFitOrScroll(
        modifier = Modifier.fillMaxSize(),
    ) {
        Column(
            modifier = Modifier
                .padding(
                    32.dp,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val density = LocalDensity.current
            // Only the app-update banner animates in and out; the receiver-update banner below
            // appears and disappears without animation.
            AnimatedVisibility(
                visible = appUpdateAvailable,
                enter = slideInVertically(
                    initialOffsetY = remember(density) { { _: Int -> -with(density) { 40.dp.roundToPx() } } },
                ) + expandVertically(expandFrom = Alignment.Top) + fadeIn(initialAlpha = 0.3f),
                exit = slideOutVertically() + shrinkVertically() + fadeOut(),
            ) {
                val bannerText = stringResource(
                    Res.string.dashboard_banner_new_app_update,
                    appUpdateState.targetVersionName ?: "Unknown",
                )
                UpdateBanner(
                    bannerText,
                    remember(appUpdateDispatch, appUpdateState) {
                        {
                            appUpdateDispatch(
                                AppUpdateAction.StartAppUpdate(
                                    appUpdateState.currentVersionName ?: "0.0.0",
                                    appUpdateState.targetVersionName ?: "0.0.0",
                                ),
                            )
                        }
                    },
                    remember(appUpdateDispatch) { { appUpdateDispatch(AppUpdateAction.SetAppUpdateDismissed) } },
                )
            }
            // The cast below cannot fail: essentialUpdateAvailable is true only when the status is
            // UpdateAvailable.
            if (essentialUpdateAvailable) {
                UpdateBanner(
                    stringResource(
                        Res.string.dashboard_banner_new_update,
                        (essentialUpdateStatus as EssentialUpdateState.UpdateStatus.UpdateAvailable).versionName,
                    ),
                    remember(dashboardDispatch) { { dashboardDispatch(EssentialDashboardAction.NavigateToUpdateScreen) } },
                    remember(essentialUpdateDispatch) {
                        { essentialUpdateDispatch(EssentialUpdateAction.SetEssentialUpdateDismissed) }
                    },
                )
            }
            TitleText(stringResource(Res.string.dashboard_title))
            // Receiver name, else the product's display name, else the (blank) receiver name.
            val receiverName = essentialDashboardState.receiver.name
            val productType = essentialDashboardState.receiver.productType
            val productName = productType.takeIf { it != ProductFamily.UNKNOWN }?.displayName
            // Example: a blank name with an UNKNOWN product type leaves productName null, so the
            // blank receiver name itself is shown.
            val displayName = receiverName.takeIf { it.isNotBlank() } ?: productName ?: receiverName
            val djName = essentialDashboardState.djName
            // A null or blank DJ name shows only the device name; otherwise both names go into the
            // formatted string.
            val subtitle = if (djName.isNullOrBlank()) {
                displayName
            } else {
                stringResource(Res.string.dashboard_product_name_of_dj, displayName, djName)
            }
            Text(
                subtitle,
                color = AppColors.grayLight,
                fontSize = 14.sp,
            )
            // Weights 0.1 and 0.9 split the height left over after the banners, title and subtitle
            // between this gap and the body.
            Spacer(modifier = Modifier.weight(0.1f))
            // reportMinHeight gets a width-to-height function run with the current density. It
            // reads aspectRatio.value at call time, so the unkeyed remember still sees the ratio
            // as it animates.
            BoxWithConstraints(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .weight(0.9f)
                    .reportMinHeight(
                        remember<Density.(Int) -> Int> {
                            { width -> dashboardMinHeight(this, width, aspectRatio.value) }
                        },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // A remote that fails isDetectedOnDashboard is treated as absent. Its card gets a
                // null label and status, and its accent colour falls back to white.
                val leftRemote = essentialDashboardState.receiver.leftRemote?.takeIf { isDetectedOnDashboard(it) }
                val rightRemote = essentialDashboardState.receiver.rightRemote?.takeIf { isDetectedOnDashboard(it) }
                val leftAccentColor = leftRemote?.firstVisibleLedColor() ?: Color.White
                val rightAccentColor = rightRemote?.firstVisibleLedColor() ?: Color.White
                // This width decides the layout. dashboardMinHeight compares widths against the
                // same DashboardStackBelow threshold, so the reported minimum height matches the
                // layout actually chosen.
                val widthPx = constraints.maxWidth
                // Narrow widths get the stacked compact body instead of the side-by-side columns.
                if (with(LocalDensity.current) { widthPx < DashboardStackBelow.roundToPx() }) {
                    // The stacked layout receives neither the animated ratio nor the update flag.
                    // For narrow widths, dashboardMinHeight reports CompactDashboardMinHeight as
                    // the minimum height.
                    StackedDashboard(
                        scope = this,
                        state = essentialDashboardState,
                        widthPx = constraints.maxWidth,
                        left = CompactRemote(
                            DashboardRemoteSide.LEFT,
                            leftRemote?.let { remoteLabel(it) },
                            leftRemote?.let { toRemoteStatus(it) },
                        ),
                        right = CompactRemote(
                            DashboardRemoteSide.RIGHT,
                            rightRemote?.let { remoteLabel(it) },
                            rightRemote?.let { toRemoteStatus(it) },
                        ),
                        leftAccentColor = leftAccentColor,
                        rightAccentColor = rightAccentColor,
                        onLanguageSelected = remember(dashboardDispatch) {
                            { locale: Locale -> dashboardDispatch(EssentialDashboardAction.SetLocale(locale)) }
                        },
                    )
                } else {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The inner box measures the full body area, so growth and scale are
                        // computed from the space the body actually gets.
                        BoxWithConstraints(
                            modifier = Modifier.fillMaxSize(),
                        ) {
                            TrackRecompositions("essentialDashboard.body")
                            val bodyWidthPx = constraints.maxWidth
                            // Growth is computed from targetAspectRatio rather than the animated
                            // value, so it does not follow the spring. Only the box shape below
                            // animates.
                            val growth = density.dashboardGrowth(bodyWidthPx, constraints.maxHeight, targetAspectRatio)
                            // Scale comes from the design width that growth implies. It is passed
                            // explicitly to the blur and to the sections, separately from the
                            // grown density.
                            val scale = density.dashboardScale(density.dashboardDesignWidthPx(bodyWidthPx, growth))
                            // Everything inside converts dp with the grown density. So 1020.dp,
                            // 100.dp and the blur radius are in scaled design units, while the
                            // serial text and language picker outside are not.
                            CompositionLocalProvider(LocalDensity provides density.scaledBy(growth)) {
                                // Width is capped at 1.1 times the 1020 dp design width, and
                                // fitAspectRatio derives the height from the animated ratio State.
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.Center)
                                        .widthIn(max = 1020.dp * 1.1f)
                                        .fitAspectRatio(aspectRatio),
                                ) {
                                    // The 100 dp bottom padding moves the centred accent shape 50
                                    // dp above the centre of the ratio box.
                                    Box(
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .padding(bottom = 100.dp),
                                    ) {
                                        // A fixed 1020 dp square, blurred with unbounded edges so
                                        // the glow can spill past its bounds. The two colours come
                                        // from each side's first visible LED, or white when that
                                        // side has no remote.
                                        DashboardBackgroundAccentShape(
                                            Modifier
                                                .width(1020.dp)
                                                .height(1020.dp)
                                                .blur(200.dp * scale, BlurredEdgeTreatment.Unbounded)
                                                .align(Alignment.Center),
                                            leftAccentColor,
                                            rightAccentColor,
                                        )
                                    }
                                    // Drawn after the accent backdrop, so it sits above it, and
                                    // before the columns, so it sits below them.
                                    DashboardCurvedLinesBackground(scale, updateAvailable)
                                    // The three Rows are left remote, receiver and right remote,
                                    // in that order.
                                    DashboardColumns(DashboardMinSide) {
                                        Row {
                                            // A null label and status here mean the left remote is
                                            // absent or not detected.
                                            DashboardRemoteSection(
                                                scale,
                                                DashboardRemoteSide.LEFT,
                                                leftRemote?.let { remoteLabel(it) },
                                                leftRemote?.let { toRemoteStatus(it) },
                                                "https://support.vendor.example/support/home?utm_medium=referral&utm_source=dashboardapp&utm_campaign=dashboardscreen",
                                            )
                                        }
                                        Row {
                                            // The receiver section receives the body width in real
                                            // pixels, measured before growth is applied, along
                                            // with the scale.
                                            EssentialDashboardReceiverSection(essentialDashboardState, bodyWidthPx, scale)
                                        }
                                        Row {
                                            DashboardRemoteSection(
                                                scale,
                                                DashboardRemoteSide.RIGHT,
                                                rightRemote?.let { remoteLabel(it) },
                                                rightRemote?.let { toRemoteStatus(it) },
                                                "https://support.vendor.example/support/home?utm_medium=referral&utm_source=dashboardapp&utm_campaign=dashboardscreen",
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Placed in the outer box, outside the grown density, pinned to its
                    // bottom-left corner over the body.
                    DashboardSerialText(
                        essentialDashboardState.receiver.serialNumber,
                        Modifier.align(Alignment.BottomStart),
                    )
                    // Pinned to the bottom-right corner of the same outer box, so both the serial
                    // text and this picker stay at real screen size.
                    LanguageDropDown(
                        remember(dashboardDispatch) {
                            { locale: Locale -> dashboardDispatch(EssentialDashboardAction.SetLocale(locale)) }
                        },
                        Modifier.align(Alignment.BottomEnd),
                    )
                }
            }
        }
    }
}

/**
 * Takes the caller's BoxWithConstraintsScope because matchParentSize is only available inside a
 * box scope; with it, the backdrop fills the caller's body box.
 */
@Composable
private fun StackedDashboard(
    scope: BoxWithConstraintsScope,
    state: ConnectedEssentialDashboardState,
    widthPx: Int,
    left: CompactRemote,
    right: CompactRemote,
    leftAccentColor: Color,
    rightAccentColor: Color,
    onLanguageSelected: (Locale) -> Unit,
) {
    with(scope) {
        // Blurred accent backdrop behind the compact body
        Box(
            modifier = Modifier.matchParentSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            DashboardBackgroundAccentShape(
                Modifier
                    .width(1020.dp)
                    .height(1020.dp)
                    .blur(200.dp, BlurredEdgeTreatment.Unbounded)
                    .align(Alignment.Center),
                leftAccentColor,
                rightAccentColor,
            )
        }
        // Emitted after the backdrop, so it is drawn on top of it inside the caller's box.
        CompactDashboardBody(
            state,
            widthPx,
            left,
            right,
            "https://support.vendor.example/support/home?utm_medium=referral&utm_source=dashboardapp&utm_campaign=dashboardscreen",
            onLanguageSelected,
        )
    }
}

/**
 * Smallest side-by-side body: its width sets the height through the aspect ratio,
 * never below the minimum body height.
 */
private val DashboardMinBodyWidth = 632.dp
private val DashboardMinBodyHeight = 358.dp
/**
 * Returns the minimum body height in pixels for a given width in pixels. The width only chooses
 * the branch; the wide result depends only on density and ratio.
 */
private fun dashboardMinHeight(
    density: Density,
    width: Int,
    aspectRatio: Float,
): Int = with(density) {
    if (width < DashboardStackBelow.roundToPx()) {
        CompactDashboardMinHeight.roundToPx()
    } else {
        // At density 2 and ratio 1.5: 632 dp is 1264 px, and 1264 / 1.5 ≈ 842.7 px beats the 716
        // px floor, so 843 is returned. At ratio 1.8 the quotient is about 702 px, so 716 is
        // returned.
        max(
            DashboardMinBodyWidth.toPx() / aspectRatio,
            DashboardMinBodyHeight.toPx(),
        ).roundToInt()
    }
}

/**
 * Card eyebrow: paired → the "remote" copy followed by the deck name, otherwise the
 * "not paired" copy; upper-cased.
 */
@Composable
private fun remoteLabel(state: EssentialRemoteState): String {
    // Only paired remotes show a deck: the deck's enum name follows the localized word after one
    // space.
    val base = if (state.isPaired) {
        stringResource(Res.string.remote) + " " + state.deck.name
    } else {
        stringResource(Res.string.dashboard_remote_not_paired)
    }
    // Kotlin's uppercase() uses locale-invariant rules, so translated text is upper-cased the same
    // way in every locale.
    return base.uppercase()
}

/**
 * The status part of a remote card: dock, charging, battery, firmware version, LED colour
 * and, while calibrating, the upper-cased calibration label.
 */
@Composable
private fun toRemoteStatus(state: EssentialRemoteState): DashboardRemoteStatus = DashboardRemoteStatus(
    state.isDocked,
    state.isCharging,
    state.batteryLevel,
    state.version,
    state.firstVisibleLedColor(),
    if (state.isCalibrating) {
        // Built only while calibrating; the calibrating flag is also passed on its own as the last
        // argument.
        stringResource(PhaseEssentialRes.string.essential_settings_tab_calibration).uppercase()
    } else {
        null
    },
    state.isCalibrating,
)

/** Detected by the receiver, calibrating or docked. */
private fun isDetectedOnDashboard(state: EssentialRemoteState): Boolean = state.isDetectedByReceiver || state.isCalibrating || state.isDocked

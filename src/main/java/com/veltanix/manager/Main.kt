/*
 * The program's start: Koin with the app's module and each product plugin's modules, then one
 * window that shows the top-level navigation, opening on the first family's home.
 */
package com.veltanix.manager

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator
import androidx.navigation3.ui.NavDisplay
import com.veltanix.manager.features.app_navigation.Navigator
import com.veltanix.manager.features.app_navigation.ProductNavigation
import com.veltanix.manager.features.app_navigation.TopRouteKey
import com.veltanix.manager.product.phaseessential.PhaseEssential
import org.koin.compose.getKoin
import org.koin.compose.koinInject
import org.koin.core.context.startKoin

fun main(args: Array<String>) {
    startKoin { modules(appModules(args.toList())) }
    application {
        Window(onCloseRequest = ::exitApplication, title = PhaseEssential.displayName) {
            App()
        }
    }
}

/** The window's content: the top-level navigation over the app's back stack. */
@Composable
fun App() {
    val navigator = koinInject<Navigator>()
    val koin = getKoin()
    val navigations = remember { koin.getAll<ProductNavigation>() }
    MaterialTheme {
        NavDisplay(
            backStack = navigator.topBackStack,
            onBack = navigator::back,
            entryDecorators = listOf(rememberSaveableStateHolderNavEntryDecorator()),
            // A key no family registered shows nothing rather than ending the program.
            entryProvider = entryProvider<TopRouteKey>(fallback = { NavEntry(it) {} }) {
                navigations.forEach { with(it) { registerEntries() } }
            },
        )
    }
}

/*
 * Stand-in for androidx.navigation3's runtime (not served by Maven Central): entries that give a
 * key its content, the scope that registers them, and entry decorators.
 */
package androidx.navigation3.runtime

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder

/** The content shown for one [key]; [contentKey] tells which entries share saved state. */
class NavEntry<T : Any>(
    val key: T,
    val contentKey: Any = key.toString(),
    val content: @Composable (T) -> Unit,
)

/** Wraps the content of each entry shown by a NavDisplay. */
fun interface NavEntryDecorator<T : Any> {
    @Composable
    fun Decorate(entry: NavEntry<T>)
}

class EntryProviderScope<T : Any> {
    @PublishedApi
    internal val entries = mutableListOf<Pair<(Any) -> Boolean, (T) -> NavEntry<T>>>()

    /** Registers the content of the keys of type [K]. */
    inline fun <reified K : T> entry(
        noinline clazzContentKey: (key: K) -> Any = { it.toString() },
        noinline content: @Composable (K) -> Unit,
    ) {
        entries += Pair({ key: Any -> key is K }) { key: T ->
            @Suppress("UNCHECKED_CAST")
            NavEntry(key, clazzContentKey(key as K)) { content(it as K) }
        }
    }
}

/** Builds the function that turns a key into its entry; keys nobody registered go to [fallback]. */
fun <T : Any> entryProvider(
    fallback: (unknownScreen: T) -> NavEntry<T> = { throw IllegalStateException("Unknown screen $it") },
    builder: EntryProviderScope<T>.() -> Unit,
): (T) -> NavEntry<T> {
    val scope = EntryProviderScope<T>().apply(builder)
    return { key -> scope.entries.firstOrNull { it.first(key) }?.second?.invoke(key) ?: fallback(key) }
}

/** Keeps each entry's saveable state apart, under its content key. */
@Composable
fun <T : Any> rememberSaveableStateHolderNavEntryDecorator(): NavEntryDecorator<T> {
    val holder = rememberSaveableStateHolder()
    return NavEntryDecorator { entry -> holder.SaveableStateProvider(entry.contentKey) { entry.content(entry.key) } }
}

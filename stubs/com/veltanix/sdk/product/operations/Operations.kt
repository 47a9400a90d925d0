/*
 * Replacement for the maker's operation framework (not rebuilt). An Operation does device I/O only
 * when executed; a Story runs operations in order on one OperationsContext, reporting progress.
 * executeOperation/executeStory start at once on the product's scope and take turns on its device.
 */
package com.veltanix.sdk.product.operations

import com.veltanix.sdk.product.UsbProduct
import com.veltanix.sdk.product.UsbProductImpl
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

/** Names an operation and the result it leaves in an [OperationsContext]. */
class ContextKey<T>(val name: String) {
    override fun toString() = name
}

interface Operation<E, T> {
    val key: ContextKey<T>
    suspend fun execute(product: E, context: OperationsContext): Result<T>
}

/** An operation running [block]; a failed attempt is retried [retries] times inside a story. */
open class BaseOperation<E, T>(
    override val key: ContextKey<T>,
    internal val retries: Int = 0,
    internal val weight: Int = 1,
    private val block: suspend (E, OperationsContext) -> Result<T>,
) : Operation<E, T> {
    override suspend fun execute(product: E, context: OperationsContext): Result<T> =
        (try { block(product, context) } catch (e: CancellationException) { throw e } catch (e: Throwable) { Result.failure(e) })
            .onSuccess { context.results[key.name] = it }
}

/** Results left by the operations run so far, and the progress sink of the running story. */
class OperationsContext {
    internal val results = HashMap<String, Any?>()
    internal var progressSink: (Float) -> Unit = {}

    @Suppress("UNCHECKED_CAST")
    fun <T> getLastResultValue(key: ContextKey<T>): T {
        check(key.name in results) { "No result for operation ${key.name}" }
        return results[key.name] as T
    }

    /** Progress (0..1) of the operation that is running. */
    internal fun reportProgress(fraction: Float) = progressSink(fraction.coerceIn(0f, 1f))
}

/** A handle on an operation that can be added to a story under another name. */
class OperationReference<E, T>(private val target: Operation<E, T>) {
    fun updateName(newName: String): Operation<E, T> =
        BaseOperation(ContextKey(newName), (target as? BaseOperation<E, T>)?.retries ?: 0) { p, c -> target.execute(p, c) }
}

fun <E, T> Operation<E, T>.asReference(): OperationReference<E, T> = OperationReference(this)

/** Operations run in order; the story's result is the last operation's result. */
class Story<E, T> internal constructor(val name: String, internal val operations: List<Operation<E, *>>)

class StoryBuilder<E> internal constructor() {
    internal val operations = mutableListOf<Operation<E, *>>()

    fun <T> operation(operation: Operation<E, T>): Operation<E, T> = operation.also { operations += it }

    fun <T> operation(name: String, block: suspend (E, OperationsContext) -> Result<T>): Operation<E, T> =
        operation(BaseOperation(ContextKey(name), block = block))
}

fun <E, T> storyBuilder(name: String, build: StoryBuilder<E>.() -> Unit): Story<E, T> =
    Story(name, StoryBuilder<E>().apply(build).operations.toList())

sealed class StoryProgress {
    class WillStartOperation(val operation: Operation<*, *>) : StoryProgress()
    class WillRetryOperation(val operation: Operation<*, *>) : StoryProgress()
    class ProgressUpdate(val progress: Float) : StoryProgress()
}

@Suppress("UNCHECKED_CAST")
fun <T> UsbProduct.executeOperation(operation: Operation<*, T>): Deferred<Result<T>> {
    val product = this as UsbProductImpl
    return product.scope.async {
        product.deviceLock.withLock { (operation as Operation<UsbProduct, T>).execute(product, OperationsContext()) }
    }
}

@Suppress("UNCHECKED_CAST")
fun <T> UsbProduct.executeStory(story: Story<*, T>, onProgress: (StoryProgress) -> Unit = {}): Deferred<Result<T>> {
    val product = this as UsbProductImpl
    return product.scope.async {
        product.deviceLock.withLock {
            val context = OperationsContext()
            val weights = story.operations.map { (it as? BaseOperation<*, *>)?.weight ?: 1 }
            val total = weights.sum().coerceAtLeast(1).toFloat()
            var done = 0
            var last: Result<Any?> = Result.success(Unit)
            story.operations.forEachIndexed { index, op ->
                val operation = op as Operation<UsbProduct, Any?>
                context.progressSink = { onProgress(StoryProgress.ProgressUpdate((done + it * weights[index]) / total)) }
                onProgress(StoryProgress.WillStartOperation(operation))
                var attempt = 0
                while (true) {
                    last = operation.execute(product, context)
                    if (last.isSuccess || attempt >= ((op as? BaseOperation<*, *>)?.retries ?: 0)) break
                    attempt++
                    onProgress(StoryProgress.WillRetryOperation(operation))
                    delay(RETRY_DELAY_MS)
                }
                if (last.isFailure) return@withLock last as Result<T>
                done += weights[index]
                onProgress(StoryProgress.ProgressUpdate(done / total))
            }
            last as Result<T>
        }
    }
}

private const val RETRY_DELAY_MS = 500L

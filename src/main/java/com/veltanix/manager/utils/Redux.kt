/*
 * A small Redux store for the screens: actions pass through the middlewares to the reducer, the
 * state is a StateFlow, side effects are a Flow, and enhancers watch the state and dispatch.
 */
package com.veltanix.manager.utils

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

interface Action
interface State
interface Effect

/** Sees each action before the reducer; passes it on with [Context.next] or keeps it. */
interface Middleware<A, in E> {
    fun onDispatched(context: Context<A, @UnsafeVariance E>, action: A)

    interface Context<A, E> {
        fun next(action: A)
        fun emitSideEffect(effect: E)
    }
}

/** Runs beside a store from its creation to its end. */
interface Enhancer<A, S> {
    fun onCreate(scope: CoroutineScope, dispatch: (A) -> Unit, state: StateFlow<S>)
    fun onDestroy() {}
}

abstract class ReduxViewModel<S : State, A : Action, E>(
    initialState: S,
    middlewaresProvider: (CoroutineScope) -> List<Middleware<A, E>> = { emptyList() },
    private val enhancers: List<Enhancer<A, S>> = emptyList(),
) : ViewModel() {
    private val mutableState = MutableStateFlow(initialState)
    private val mutableEffects = MutableSharedFlow<E>(extraBufferCapacity = 64)
    private val middlewares by lazy { middlewaresProvider(viewModelScope) }

    val state: StateFlow<S> = mutableState.asStateFlow()
    val effects: SharedFlow<E> = mutableEffects.asSharedFlow()
    protected val currentState: S get() = mutableState.value

    init {
        // Enhancers start once the subclass is constructed, since they may dispatch at once.
        viewModelScope.launch(Dispatchers.Main) { enhancers.forEach { it.onCreate(viewModelScope, ::dispatch, state) } }
    }

    fun dispatch(action: A) = dispatchFrom(0, action)

    private fun dispatchFrom(index: Int, action: A) {
        val middleware = middlewares.getOrNull(index)
            ?: return synchronized(mutableState) { mutableState.value = reduce(action) }
        middleware.onDispatched(object : Middleware.Context<A, E> {
            override fun next(action: A) = dispatchFrom(index + 1, action)
            override fun emitSideEffect(effect: E) { mutableEffects.tryEmit(effect) }
        }, action)
    }

    protected abstract fun reduce(action: A): S

    /** For actions the reducer does not change the state for. */
    protected fun unhandled(action: A): S = currentState

    override fun onCleared() = enhancers.forEach { it.onDestroy() }
}

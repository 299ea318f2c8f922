/*
 * Runs a one-shot task in coroutines: subclasses supply doInBackground and may override
 * onPreExecute and onPostExecute, and execute drives them in that order, passing the background
 * result to onPostExecute. The status field stops an instance from running more than once.
 */
package com.belveren.missinglettersforkids

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

enum class Status { PENDINGStatus, RUNNINGStatus, FINISHEDStatus }

abstract class CoroutinesAsyncTask<Params, Progress, Result>
{
    private val tag by lazy { CoroutinesAsyncTask::class.java.simpleName }

    private var job: Job? = null

    private var cancelled = false

    private var result: Deferred<Result>? = null

    private var status = Status.PENDINGStatus

    open fun onPreExecute() {}

    open fun onPostExecute(result: Result) {}

    /**
     * Receives the params given to execute; its return value becomes the argument to
     * onPostExecute.
     */
    abstract fun doInBackground(vararg params: Params?): Result

    fun execute(vararg params: Params) = executeOnExecutor(Dispatchers.Default, *params)

    // Runs onPreExecute on the main thread, the work on the given dispatcher,
    // then onPostExecute back on the main thread.
    private fun executeOnExecutor(dispatcher: CoroutineDispatcher, vararg params: Params?) 
    {
        // Only a PENDING task may start, and a RUNNING or FINISHED one throws, so each instance
        // runs at most once.
        status = when (status)
        {
            Status.RUNNINGStatus -> throw IllegalStateException("Task is already running.")
            Status.FINISHEDStatus -> throw IllegalStateException("Task has already been executed")
            else -> Status.RUNNINGStatus
        }
        GlobalScope.launch(Dispatchers.Main)
        {
            job = launch(Dispatchers.Main)
            {
                onPreExecute()
                result = async(dispatcher) 
                {
                    doInBackground(*params)
                }
            }
            // The async started inside job is its child, so this join also waits for
            // doInBackground, and result is set by then.
            job!!.join()
            if (!cancelled) 
            {
                withContext(Dispatchers.Main)
                {
                    onPostExecute(result!!.await())
                    status = Status.FINISHEDStatus
                }
            }
        }
    }
}

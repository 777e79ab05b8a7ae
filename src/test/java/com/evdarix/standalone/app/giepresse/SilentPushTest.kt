package com.evdarix.standalone.app.giepresse

import android.app.job.JobScheduler
import android.content.Context
import android.os.Bundle
import com.batch.android.Batch
import com.evdarix.standalone.app.giepresse.push.SilentPushService
import fr.epresse.android.AppTest
import fr.epresse.android.Screens
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A silent push delivered by the push SDK reaches the app's receiver, which queues the silent push service's work. */
@RunWith(RobolectricTestRunner::class)
class SilentPushTest : AppTest() {

    @Test
    fun silentPushQueuesTheServiceWork() {
        val app = RuntimeEnvironment.getApplication()
        Batch.Push.deliver(app, Bundle().apply {
            putString("silent_push_data", """{"action_type":"premium_subscription","premium_subscription":{"offer_slug":"ulysse","status":"success"}}""")
        })
        // A push with a shown message is delivered too, so the count below also checks that only
        // the silent one queues work.
        Batch.Push.deliver(app, Bundle().apply { putString("msg", "Nouveau numero") })
        // Delivery hands work to the main looper, which must run before the pending jobs are read.
        Screens.idle()

        val jobs = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs
        // once for the silent push, none for the shown one (the app's job library may have its own job pending)
        assertEquals(1, jobs.count { it.service.className == SilentPushService::class.java.name })
    }
}

package beltavel.main;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * The host's job scheduler: keeps the work the app enqueues (Robolectric's drops it) and runs it
 * in a new instance of its JobIntentService, as the scheduler and the service's engine would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobHost extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final List<Object[]> work = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        synchronized (work) {
            work.add(new Object[]{job, item.getIntent()});
        }
        return super.enqueue(job, item);
    }

    /** Runs the work enqueued so far; returns how many items ran. */
    @SuppressWarnings("unchecked")
    static int runWork() throws Exception {
        List<Object[]> due;
        synchronized (work) {
            due = new ArrayList<>(work);
            work.clear();
        }
        Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        for (Object[] w : due) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(((JobInfo) w[0]).getService().getClassName());
            handle.invoke(Robolectric.buildService(type).create().get(), w[1]);
        }
        return due.size();
    }
}

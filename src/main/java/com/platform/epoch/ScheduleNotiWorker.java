/*
 * Runs as a WorkManager job that logs its input data and then hands it, as a key-value map, to
 * EpochCustomNotificationService.BuildNoti to build a notification.
 */
package com.platform.epoch;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class ScheduleNotiWorker extends Worker
{
    public ScheduleNotiWorker(@NonNull Context context,
                            @NonNull WorkerParameters params)
    {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork()
    {
        Context context = getApplicationContext();

        Data data = getInputData();

        Log.i("ScheduleNotiWorker", "doWork: " + data.getKeyValueMap());

        EpochCustomNotificationService.BuildNoti(context, data.getKeyValueMap());

        // Reports success whenever BuildNoti returns without throwing, so WorkManager does not
        // retry the job.
        return Result.success();
    }
}

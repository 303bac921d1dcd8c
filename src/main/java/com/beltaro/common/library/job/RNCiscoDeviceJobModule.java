/*
 * Bridges the job system to React Native JavaScript: each method is callable from JS, gets the
 * JobManager instance, finds a Job by store key, site or device (or builds one from a map), calls
 * the manager, and settles the Promise. Jobs cross the bridge as their toString() strings, and
 * lists of them as arrays of those strings. runJob, runUserJobInCurrentSite and createJob share
 * one conflict rule: a different user job already running in the same site, judged by
 * getCurrentRunningUserJob and JobUtils.isSameJob. Most lookups that find no job reject with
 * JobError.JobNotFound, while getJob, getSystemJob and getRunningUserJob resolve null instead.
 */
package com.beltaro.common.library.job;

import android.util.Log;

import com.beltaro.common.library.job.exception.JobError;
import com.beltaro.common.library.job.model.Job;
import com.beltaro.common.library.job.model.JobStatus;
import com.beltaro.common.library.job.utility.JobUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.dravifen.CiscoLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps no job state of its own; every call reads the current state from JobManager, so calls may
 * arrive in any order.
 */
public class RNCiscoDeviceJobModule extends ReactContextBaseJavaModule {
    private static final String TAG = "RNCiscoDeviceJobModule";

    private final ReactApplicationContext reactContext;

    public RNCiscoDeviceJobModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        Log.i(TAG, reactContext.toString());
    }

    @Override
    public String getName() {
        // JavaScript finds this module by this exact string, so renaming it breaks each JS caller
        // that looks the module up.
        return "RNCiscoJob";
    }

    /**
     * Resolves a plain result string rather than a map, or rejects with JobNotFound when the key
     * matches no stored job.
     */
    @ReactMethod
    public void runJob(String jobKey, Promise promise) {
        JobManager manager = JobManager.Companion.getInstance();
        try {
            Job job = manager.getJobByStoreKey(jobKey);
            if (job != null) {
                // Read before addJob below, so the check compares against the job that was running
                // in the site when this call arrived.
                Job runningUserJob = manager.getCurrentRunningUserJob(job.getSiteId());
                JobRunResult result = JobRunResult.SUCCESS;
                // Passes false, unlike the true used by retryJob and the other re-add paths. The
                // job is added in both branches below, so on a conflict it is stored but
                // manager.runJob is not called.
                boolean status = manager.addJob(job, false);
                Log.i(TAG, "Run User Job addJob " + status);
                // A conflict is reported only for a user job when a different user job runs in its
                // site. Otherwise the job is run directly.
                if (runningUserJob != null && job.isUserJob() && !JobUtils.Companion.isSameJob(runningUserJob, job)) {
                    // Example: user job A is asked to run in site S while user job B runs there,
                    // so the result is FailedWithDifferentRunningJob. If A is not a user job, or A
                    // itself is the running one, the else branch runs it.
                    result = JobRunResult.FAILED_WITH_DIFFERENT_RUNNING_JOB;
                    Log.i(TAG, "Run User Job:" + job.getName() + " failed with another running job existing");
                } else {
                    manager.runJob(job);
                    Log.i(TAG, "Run User Job:" + job.getName() + " successfully");
                }
                // resultOf returns the same string getResult gives, so JS receives "Success" or
                // "FailedWithDifferentRunningJob".
                String resultS = JobRunResult.resultOf(result);
                promise.resolve(resultS);
            } else {
                CiscoLogger.logCore.logDebug(TAG, "runJob job is empty", null);
                promise.reject(JobError.JobNotFound.getException());
            }
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * Resolves with addJob's boolean, not a result string.
     */
    @ReactMethod
    public void retryJob(String jobKey, Promise promise) {
        JobManager manager = JobManager.Companion.getInstance();
        try {
            Job job = manager.getJobByStoreKey(jobKey);
            if (job != null) {
                // The reset comes before addJob, so the job handed back to the manager is the
                // reset one.
                manager.resetJob(job, true);
                boolean result = manager.addJob(job, true);
                promise.resolve(result);
            } else {
                CiscoLogger.logCore.logDebug(TAG, "retryJob job is empty", null);
                promise.reject(JobError.JobNotFound.getException());
            }
        } catch (Exception exception) {
            CiscoLogger.logCore.logDebug(TAG, "retryJob with error", exception);
            promise.reject(exception);
        }
    }

    /**
     * Resolves with addJob's boolean. The skip flag is stored on the job before it is queued
     * again.
     */
    @ReactMethod
    public void skipJobFailedActions(String jobKey, Boolean skip, Promise promise) {
        JobManager manager = JobManager.Companion.getInstance();
        try {
            Job job = manager.getJobByStoreKey(jobKey);
            if (job != null) {
                job.skipFailedActions(skip);
                // Remove, set IDLE, then addJob: the job is re-added only after it has left the
                // scheduler and its status has been put back to IDLE.
                manager.removeJobFromScheduler(job);
                //Set job status to .IDLE
                job.setStatus(JobStatus.IDLE);
                boolean result = manager.addJob(job, true);
                promise.resolve(result);
            } else {
                CiscoLogger.logCore.logDebug(TAG, "skipJobFailedActions job is empty", null);
                promise.reject(JobError.JobNotFound.getException());
            }
        } catch (Exception exception) {
            CiscoLogger.logCore.logDebug(TAG, "skipJobFailedActions job with error", exception);
            promise.reject(exception);
        }
    }

    /**
     * Resolves a map for every found job, including on a conflict. JS tells a conflict apart by
     * the extra globalRunningUserJob keys, not by a rejection.
     */
    @ReactMethod
    public void runUserJobInCurrentSite(String siteId, Promise promise) {
        try {
            JobManager manager = JobManager.Companion.getInstance();
            // Rejects with JobNotFound, not a separate error, when no manager instance is
            // returned.
            if (manager != null) {
                //Create the result
                WritableMap resultMap = Arguments.createMap();

                //Get a job to be able to run on the site
                Job job = manager.getUserJobToRun(siteId);
                if (job != null) {
                    //Push the jobId and jobName first
                    resultMap.putString("jobId", job.getId());
                    resultMap.putString("jobName", job.getName());
                    Job runningJob = manager.getCurrentRunningUserJob(siteId);
                    // Unlike runJob and createJob, no isUserJob test is made here; the job comes
                    // from getUserJobToRun.
                    if (runningJob != null && !JobUtils.Companion.isSameJob(runningJob, job)) {
                        String message = "runUserJobInCurrentSite: there is another " + runningJob.getName() + "with siteId " + runningJob.getSiteId() + " is running already.Can not run the job directly.";
                        CiscoLogger.logCore.logDebug(TAG, message, null);
                        //Push the global job info to result map
                        resultMap.putString("globalRunningUserJobId", runningJob.getId());
                        resultMap.putString("globalRunningUserJobName", runningJob.getName());
                        resultMap.putString("globalRunningUserJobSiteId", runningJob.getSiteId());

                        // Returns before addJob, so a conflicting job is not queued by this call.
                        promise.resolve(resultMap);
                        return;
                    }

                    //If the job is running yet, do nothing
                    if (job.isRunning()) {
                        CiscoLogger.logCore.logDebug(TAG, "runUserJobInCurrentSite:" + job.getName() + " is running already.", null);
                    } else {
                        boolean result = manager.addJob(job, true);
                        CiscoLogger.logCore.logDebug(TAG, "runUserJobInCurrentSite result:" + result, null);
                    }
                    // Reached for both the already-running and the newly added case, with only
                    // jobId and jobName in the map.
                    promise.resolve(resultMap);
                } else {
                    CiscoLogger.logCore.logDebug(TAG, "runUserJobInCurrentSite job is empty", null);
                    promise.reject(JobError.JobNotFound.getException());
                }
            } else {
                CiscoLogger.logCore.logDebug(TAG, "runUserJobInCurrentSite manager is empty", null);
                promise.reject(JobError.JobNotFound.getException());
            }
        } catch (Exception exception) {
            // Only the exception message is logged, not the exception itself.
            CiscoLogger.logCore.logDebug(TAG, "runUserJobInCurrentSite with error:" + exception.getLocalizedMessage(), null);
            promise.reject(exception);
        }
    }

    /**
     * Resolves true or false. There is no try block, so an exception from the manager is not
     * turned into a rejection here.
     */
    @ReactMethod
    public void hasRunningUserJobInSite(String siteId, Promise promise) {
        JobManager manager = JobManager.Companion.getInstance();
        if (manager != null) {
            Job job = manager.getCurrentRunningUserJob(siteId);
            if (job != null) {
                CiscoLogger.logCore.logDebug(TAG, "hasRunningUserJobInSite Job:" + job.getName(), null);
            }
            promise.resolve(job != null);
        } else {
            CiscoLogger.logCore.logDebug(TAG, "hasRunningUserJobInSite manager is empty", null);
            promise.reject(JobError.JobNotFound.getException());
        }
    }

    @ReactMethod
    public void getRunningUserJob(String siteId, Promise promise) {
        // A null site resolves null rather than rejecting; an empty string is not caught here and
        // goes on to the manager.
        if (siteId == null) {
            CiscoLogger.logCore.logWarning(TAG, "getRunningUserJob siteId is empty", null);
            promise.resolve(null);
            return;
        }
        JobManager manager = JobManager.Companion.getInstance();
        Job job = manager.getCurrentRunningUserJob(siteId);
        if (job != null) {
            CiscoLogger.logCore.logDebug(TAG, "getRunningJob User Job:" + job.getName() + " in site " + siteId, null);
            // Resolves the job's toString() string, or null when no user job runs in the site.
            promise.resolve(job.toString());
        } else {
            CiscoLogger.logCore.logDebug(TAG, "getRunningUserJob job is empty", null);
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void getJob(String jobKey, Promise promise) {
        try {
            JobManager manager = JobManager.Companion.getInstance();
            // A missing manager or an unknown key both resolve null instead of rejecting, unlike
            // the key lookups that reject with JobNotFound.
            Job job = manager == null ? null : manager.getJobByStoreKey(jobKey);
            promise.resolve(job == null ? null : job.toString());
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getSystemJob(String siteId, String deviceId, Promise promise) {
        try {
            JobManager manager = JobManager.Companion.getInstance();
            // manager.getSystemJob takes the device id first, the reverse of this method's
            // parameter order.
            Job job = manager == null ? null : manager.getSystemJob(deviceId, siteId);
            promise.resolve(job == null ? null : job.toString());
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * Builds a job from the JS map and always adds it when built. Only the run flag passed to
     * addJob depends on the checks below.
     */
    @ReactMethod
    public void createJob(ReadableMap readablaMap, Promise promise) {
        JobRunResult result = JobRunResult.SUCCESS;
        try {
            Job job = JobUtils.Companion.buildJob(readablaMap);
            if (job != null) {
                CiscoLogger.logCore.logDebug(TAG, "createJob " + job.getId(), null);
                WritableMap resultMap = Arguments.createMap();

                JobManager manager = JobManager.Companion.getInstance();
                Job runningUserJob = manager.getCurrentRunningUserJob(job.getSiteId());

                // A conflict needs all four: a user job, autoRun set, a running user job in the
                // same site, and that job being a different one. A job with autoRun false never
                // conflicts and gets Success.
                if (job.isUserJob() && job.getAutoRun() && runningUserJob != null && !JobUtils.Companion.isSameJob(runningUserJob, job)) {
                    result = JobRunResult.FAILED_WITH_DIFFERENT_RUNNING_JOB;

                    resultMap.putString("globalJobSiteId", runningUserJob.getSiteId());
                    resultMap.putString("globalJobName", runningUserJob.getName());
                    resultMap.putString("globalJobId", runningUserJob.getId());
                }

                // Example: autoRun true with a conflict gives addJob(job, false) and result
                // "FailedWithDifferentRunningJob". With no conflict it gives addJob(job, true) and
                // "Success". With autoRun false it gives addJob(job, false) and "Success".
                boolean status = manager.addJob(job, job.getAutoRun() && result != JobRunResult.FAILED_WITH_DIFFERENT_RUNNING_JOB);
                CiscoLogger.logCore.logDebug(TAG, "Create Job result: " + status, null);
                resultMap.putString("jobId", job.getId());
                resultMap.putString("jobName", job.getName());
                // The map always carries jobId, jobName and result, plus globalJobSiteId,
                // globalJobName and globalJobId on a conflict.
                resultMap.putString("result", result.getResult());
                promise.resolve(resultMap);
            } else {
                // Rejects with the numeric code as a string and the message text, not with the
                // exception object as the other methods do.
                promise.reject(String.valueOf(JobError.JobNotFound.getCode()), JobError.JobNotFound.getException().getMessage());
            }
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * An empty list resolves an empty array. There is no try block, so failures are not turned
     * into rejections.
     */
    @ReactMethod
    public void getUserJobs(String siteId, Promise promise) {
        JobManager manager = JobManager.Companion.getInstance();
        // The second argument is passed as false; its meaning lies in JobManager.
        ArrayList<Job> jobs = manager.getUserJobs(siteId, false);
        CiscoLogger.logCore.logDebug(TAG, "Get User Jobs in site " + siteId + " with " + jobs.size() + " jobs", null);
        WritableArray array = Arguments.createArray();
        for (Job job : jobs) {
            array.pushString(job.toString());
        }
        promise.resolve(array);
    }

    /**
     * Same shape as getUserJobs, but keyed by device id.
     */
    @ReactMethod
    public void getJobsWithDeviceId(String deviceId, Promise promise) {
        JobManager manager = JobManager.Companion.getInstance();
        List< Job> jobs = manager.getDeviceJobs(deviceId);
        CiscoLogger.logCore.logDebug(TAG, "Get Jobs for device " + deviceId + " with " + jobs.size() + " jobs", null);
        WritableArray array = Arguments.createArray();
        for (Job job: jobs) {
            array.pushString(job.toString());
        }
        promise.resolve(array);
    }

    @ReactMethod
    public void clearJobWithDeviceId(String deviceId, Promise promise) {
        JobManager manager = JobManager.Companion.getInstance();
        manager.clearDeviceJob(deviceId);
        // Resolves true after clearDeviceJob returns, whatever it cleared, even if nothing.
        promise.resolve(true);
    }

    @ReactMethod
    public void pushToTop(String jobKey, Promise promise) {
        JobManager manager = JobManager.Companion.getInstance();
        try {
            Job job = manager.getJobByStoreKey(jobKey);
            if (job != null) {
                // Only the job object is told; no manager call follows here.
                job.pushToTop();
                promise.resolve(true);
            } else {
                CiscoLogger.logCore.logDebug(TAG, "pushToTop job is empty", null);
                promise.reject(JobError.JobNotFound.getException());
            }
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void clearJob(String jobKey, Boolean forceRemove, Promise promise) {
        JobManager manager = JobManager.Companion.getInstance();
        try {
            Job job = manager.getJobByStoreKey(jobKey);
            if (job != null) {
                // forceRemove is passed straight through, so its effect is JobManager's.
                manager.clearJob(job, forceRemove);
                promise.resolve(true);
            } else {
                CiscoLogger.logCore.logDebug(TAG, "clearJob job is empty", null);
                promise.reject(JobError.JobNotFound.getException());
            }
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void cancelJob(String jobKey, Boolean remove, Promise promise) {
        JobManager manager = JobManager.Companion.getInstance();
        try {
            Job job = manager.getJobByStoreKey(jobKey);
            if (job != null) {
                // The remove flag is passed straight through to JobManager.
                manager.cancelJob(job, remove);
                promise.resolve(true);
            } else {
                CiscoLogger.logCore.logDebug(TAG, "cancelJob job is empty", null);
                promise.reject(JobError.JobNotFound.getException());
            }
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void cleanSiteJobs(String siteId, Promise promise) {
        JobManager manager = JobManager.Companion.getInstance();
        try {
            manager.clearJobsForSite(siteId);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * Both key and value are strings from JS, added to the job's context.
     */
    @ReactMethod
    public void updateJobContext(String jobKey, String key, String value, Promise promise) {
        JobManager manager = JobManager.Companion.getInstance();
        try {
            Job job = manager.getJobByStoreKey(jobKey);
            if (job != null) {
                job.addToContext(key, value);
                // save runs right after addToContext, so the change is stored before the promise
                // resolves true.
                job.save();
                promise.resolve(true);
            } else {
                CiscoLogger.logCore.logDebug(TAG, "updateJobContext job is empty", null);
                promise.reject(JobError.JobNotFound.getException());
            }
        } catch (Exception exception) {
            CiscoLogger.logCore.logDebug(TAG, "updateJobContext job with error", exception);
            promise.reject(exception);
        }
    }

    /**
     * The strings held here are the values JS compares against: runJob resolves one on its own,
     * and createJob puts it under "result".
     */
    enum JobRunResult {
        SUCCESS("Success"), FAILED_WITH_DIFFERENT_RUNNING_JOB("FailedWithDifferentRunningJob");
        private String result;

        JobRunResult(String result){
            this.result = result;
        }

        /**
         * Static form of getResult; both return the same field.
         */
        static String resultOf(JobRunResult enumName) {
            return enumName.result;
        }

        public String getResult() {
            return result;
        }
    }
}

package com.evdarix.standalone.app.giepresse.service;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.evdarix.standalone.app.giepresse.service.job.EneidePurchaseIssueJob;
import com.talvovel.droid4me.log.AndroidLogger;

/**
 * Maps job tags to jobs for the android-job library: only "eneidePurchaseIssueJob" yields a new
 * EneidePurchaseIssueJob, and any other tag returns null, meaning this creator does not handle it.
 */
public final class EpresseJobCreator implements JobCreator
{

   public final static AndroidLogger log = new AndroidLogger(EpresseJobCreator.class);


   @Override
   public Job create(final String tag)
   {
      if (log.isDebugEnabled())
      {
         log.debug("The job creator received the order to create a job with the tag '" + tag + "'");
      }
      if ("eneidePurchaseIssueJob".equals(tag))
      {
         // A new instance is returned for each request, so no state is shared between runs.
         return new EneidePurchaseIssueJob();
      }
      return null;
   }
}

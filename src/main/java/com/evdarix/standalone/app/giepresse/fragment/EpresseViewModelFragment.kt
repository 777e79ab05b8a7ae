/*
 * Turns a view model's loading and error LiveData into on-screen feedback, shown either as a
 * full-screen panel inside the layout or as a SweetAlert dialog. onViewCreated first looks up the
 * panel views and then subscribes observers to the view model from getViewModelToConnect, and
 * onDestroyView removes those observers again. Loading statuses go through loadingObserver to
 * changeLoadingState, and error statuses go through errorObserver to changeErrorState. Both paths
 * share the progressDialog field, so an open progress dialog is turned into an error dialog
 * instead of a second dialog being stacked on top.
 */
package com.evdarix.standalone.app.giepresse.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import cn.pedant.SweetAlert.SweetAlertDialog

import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.MainActivity
import com.evdarix.standalone.app.giepresse.app.DialogLoadingType
import com.evdarix.standalone.app.giepresse.app.ErrorStatus
import com.evdarix.standalone.app.giepresse.app.FullScreenLoadingType
import com.evdarix.standalone.app.giepresse.app.LoadingFeedbackType
import com.evdarix.standalone.app.giepresse.app.LoadingStatus
import com.evdarix.standalone.app.giepresse.app.NoFeedback
import com.evdarix.standalone.app.giepresse.viewmodel.EpresseViewModel
import com.evdarix.standalone.app.giepresse.ws.EpresseServices
import com.talvovel.droid4me.app.ActivityController

import fr.epresse.android.R

abstract class EpresseViewModelFragment: EpresseFragment() {

  /**
   * These stay null when the layout has no R.id.loadingErrorAndRetry, and every use is null-safe,
   * so such a layout just shows no full-screen feedback.
   */
  open var loadingErrorAndRetry: View? = null
  open var loading: View? = null
  open var errorAndRetry: View? = null
  open var retry: View? = null
  open var errorText: TextView? = null
  /**
   * Kept so that disconnectViewModelState removes the same instance that was registered. It is
   * rebuilt on each connect.
   */
  private var errorObserver: Observer<ErrorStatus>? = null

  /**
   * With the default null, no observer is registered, and the retry button's click listener then
   * does nothing but reset its activated state.
   */
  open fun getViewModelToConnect(): EpresseViewModel? {
    return null
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    initLoadingErrorAndRetryViews(view)

    // The views must be looked up before connecting, because the observers write into them and the
    // retry listener is attached to retry.
    connectViewModelState(getViewModelToConnect())
  }

  fun initLoadingErrorAndRetryViews(view: View) {
    loadingErrorAndRetry = view.findViewById(R.id.loadingErrorAndRetry)
    loading = loadingErrorAndRetry?.findViewById(R.id.loading)
    errorAndRetry = loadingErrorAndRetry?.findViewById(R.id.errorAndRetry)
    retry = loadingErrorAndRetry?.findViewById(R.id.retry)
    errorText = loadingErrorAndRetry?.findViewById(R.id.errorText)
  }

  override fun onDestroyView() {
    super.onDestroyView()

    // observeForever is not tied to the lifecycle, so without this removal the observers would
    // keep firing and keep referencing this fragment after its view is gone.
    disconnectViewModelState(getViewModelToConnect())
  }

  open fun changeLoadingState(loadingState: Boolean, fullScreenLoading: Boolean) {
    if (log.isDebugEnabled) {
      log.debug("$this loadingState=$loadingState")
    }
    if (fullScreenLoading) {
      if (!loadingState) {
        // Stops any running spinner animation and restores full opacity, so the next time it is
        // shown it is fully visible.
        loadingAnimatorMap[loading]?.end()
        loading?.alpha = 1f
      }

      if (shouldAnimateLoadingView() && loadingState) {
        loading?.let { animateView(it) }
      }

      loadingErrorAndRetry?.visibility = if (loadingState) View.VISIBLE else View.GONE
      loading?.visibility = if (loadingState) View.VISIBLE else View.GONE
      // Starting a full-screen load hides any earlier full-screen error.
      errorAndRetry?.visibility = View.GONE
    } else {
      updateLoadingDialog(loadingState)
    }
  }

  /**
   * Set back to null whenever the dialog is cancelled, confirmed or dismissed here, so null means
   * this fragment holds no dialog.
   */
  var progressDialog: SweetAlertDialog? = null
  open fun updateLoadingDialog(loadingState: Boolean) {
    // A progress dialog that has turned into an error dialog does not count as loading, so a new
    // progress dialog replaces it.
    val isLoading = loadingState && progressDialog?.isShowing == true && progressDialog?.alertType == SweetAlertDialog.PROGRESS_TYPE
    if (isLoading) {
      // We are already loading, nothing to do
      return
    }

    activity?.let {
      if (loadingState) {
        // Any earlier dialog, such as an error dialog, is dismissed before being replaced, so two
        // dialogs are never left showing.
        progressDialog?.dismiss()
        progressDialog = SweetAlertDialog(it, SweetAlertDialog.PROGRESS_TYPE)
        progressDialog?.progressHelper?.barColor = ContextCompat.getColor(it, R.color.colorPrimary)
        progressDialog?.titleText = getString(R.string.loading)
        progressDialog?.setOnCancelListener {
          progressDialog = null
        }
        progressDialog?.show()
      } else {
        progressDialog?.dismiss()
        progressDialog = null
      }
    }
  }

  open fun changeErrorState(errorState: Boolean, errorMessage: String, loadingFeedbackType: LoadingFeedbackType) {
    if (log.isDebugEnabled) {
      log.debug("$this errorState=$errorState")
    }
    if (loadingFeedbackType == FullScreenLoadingType) {
      // The retry click handler resets this to false before retrying.
      retry?.isActivated = errorState
      retry?.visibility = View.VISIBLE

      errorText?.text = errorMessage

      errorAndRetry?.visibility = if (errorState) View.VISIBLE else View.GONE
      loadingErrorAndRetry?.visibility = if (errorState) View.VISIBLE else View.GONE
      loading?.visibility = View.GONE
    } else if (loadingFeedbackType == DialogLoadingType) {
      updateErrorDialog(errorState, errorMessage)
    } else if (loadingFeedbackType == NoFeedback) {
      // Nothing to do
    }
  }

  open fun updateErrorDialog(errorState: Boolean, errorMessage: String, errorCallback: () -> Unit = {}) {
    if (errorState && activity != null) {
      // With no dialog, a fresh error dialog is created. Otherwise the current progress dialog
      // changes to the error type, which makes updateLoadingDialog stop treating it as loading.
      if (progressDialog == null) {
        progressDialog = SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
      } else {
        progressDialog?.changeAlertType(SweetAlertDialog.ERROR_TYPE)
      }
      progressDialog?.titleText = errorMessage
      progressDialog?.setOnCancelListener {
        progressDialog = null
      }

      // The callback runs after the dialog is dismissed and before the field is cleared.
      progressDialog?.setConfirmButton(R.string.dialog_ok) { dialog ->
        dialog?.dismiss()
        errorCallback()
        progressDialog = null
      }
      progressDialog?.show()
    }
  }

  fun connectViewModelState(viewModel: EpresseViewModel?) {
    if (log.isDebugEnabled) {
      log.debug("Fragment($this) is connecting to the state of viewModel=$viewModel")
    }

    viewModel?.shouldDisplayLoading?.observeForever(loadingObserver)

    // Only statuses with isInError act, so a status without an error does not hide the error
    // panel. An invalid reminder token disconnects the user. Any other exception gives the
    // no-connection or unavailable-service text, and a status with no exception gives the
    // unavailable-item text.
    errorObserver = Observer {
      if (it.isInError) {
        var errorMessage: String? = null

        it.exception?.let {
          if (log.isWarnEnabled) {
            log.warn("caught an Exception", it)
          }

          // An invalid token disconnects the user
          if (it is EpresseServices.InvalidReminderTokenException) {
            activity?.takeIf { activity -> !activity.isFinishing }?.let { activity ->
              MainActivity.warnAndDisconnectUser(activity, -1003)
            }
            // Returning here skips both changeErrorState and clearError.
            return@Observer
          }

          // Reports the issue only if this exception handler is defined
          val exceptionHandler = ActivityController.getInstance().exceptionHandler
          if (exceptionHandler is EpresseApplication.EpresseExceptionHandler) {
            exceptionHandler.reportIssueIfNecessary(true, it)
          }

          errorMessage = if (ActivityController.IssueAnalyzer.isAConnectivityProblem(it)) getString(R.string.error_no_connection_description) else getString(R.string.unavailable_service)
        }

        if (errorMessage == null) {
          errorMessage = getString(R.string.unavailable_item)
        }

        changeErrorState(it.isInError, errorMessage!!, it.loadingFeedbackType)
        viewModel?.clearError()
      }
    }
    viewModel?.shouldDisplayError?.observeForever(errorObserver!!)

    retry?.setOnClickListener {
      // Clears the activated look before asking the view model to retry.
      it?.isActivated = false
      viewModel?.retry()
    }
  }

  fun disconnectViewModelState(viewModel: EpresseViewModel?) {
    if (log.isDebugEnabled) {
      log.debug("Fragment($this) will be disconnected from the state of viewModel=$viewModel")
    }

    viewModel?.shouldDisplayLoading?.removeObserver(loadingObserver)
    errorObserver?.let { viewModel?.shouldDisplayError?.removeObserver(it) }
  }

  /**
   * Held as a property so that observeForever and removeObserver receive the same instance.
   */
  private val loadingObserver = Observer<LoadingStatus> { loadingStatus ->
    val loadingFeedbackType: LoadingFeedbackType = loadingStatus.loadingFeedbackType
    if (loadingFeedbackType == FullScreenLoadingType) {
      changeLoadingState(loadingStatus.isLoading, true)
    } else if (loadingFeedbackType == DialogLoadingType) {
      changeLoadingState(loadingStatus.isLoading, false)
    } else if(loadingFeedbackType == NoFeedback) {
      // Nothing to do
    }
  }

  /**
   * Empty bodies so subclasses need not override these parent hooks.
   */
  override fun onRetrieveBusinessObjectsCustom() {}

  override fun onRetrieveBusinessObjectsDone() {}

  override fun onSynchronizeDisplayObjects() {}

}

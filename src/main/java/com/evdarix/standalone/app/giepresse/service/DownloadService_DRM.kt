/*
 * Decides whether this device may download DRM content for the current user, and locks it to the
 * user when it may. It asks the server for the device status, locks directly when a slot is free,
 * and otherwise unlocks the oldest unlockable devices before locking. checkPermissionAndLockDevice
 * is the blocking form: it uses runBlocking with deferred calls, and
 * checkPermissionAndLockDeviceForDownload turns its failures into a DownloadException.
 * checkPermissionAndLockDeviceAsync is the suspending form. displayDialogWhileLocking uses it
 * behind a loading dialog and reports the outcome through callbacks on the main dispatcher.
 */
package com.evdarix.standalone.app.giepresse.service

import android.content.Context
import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.JsonMappingException
import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.fragment.EpresseFragment
import com.evdarix.standalone.app.giepresse.fragment.createAndShowLoadingDialog
import com.evdarix.standalone.app.giepresse.service.DownloadServiceConnection.DownloadException.DownloadExceptionType.DEVICE_NOT_AUTHORIZED
import com.evdarix.standalone.app.giepresse.service.DownloadServiceConnection.DownloadException.DownloadExceptionType.MAX_LOCK_ERROR
import com.evdarix.standalone.app.giepresse.widget.SweetAlertDialog
import com.evdarix.standalone.app.giepresse.ws.ElvaviaServices
import com.talvovel.droid4me.app.ActivityController
import com.talvovel.droid4me.ws.WebServiceClient
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * Any result other than LOCK_OK becomes a DownloadException. MAX_DEVICE_ERROR maps to
 * MAX_LOCK_ERROR and every other state to DEVICE_NOT_AUTHORIZED. A caught exception is attached as
 * the cause.
 */
@Throws(DownloadServiceConnection.DownloadException::class)
fun checkPermissionAndLockDeviceForDownload(elvaviaServices: ElvaviaServices) {
    if (DownloadService.log.isDebugEnabled) DownloadService.log.debug("checkPermissionAndLockDevice has been called")
    // Stays GENERIC_ERROR when the call throws, so a thrown exception always yields
    // DEVICE_NOT_AUTHORIZED.
    var lockState = LockState.GENERIC_ERROR
    var exception: Exception? = null
    try {
        lockState = checkPermissionAndLockDevice(elvaviaServices)
    } catch (e: Exception) {
        exception = e
    }

    if (DownloadService.log.isDebugEnabled) DownloadService.log.debug("checkPermissionAndLockDevice - isAuthorized=$lockState")
    if (lockState != LockState.LOCK_OK)
        // With a caught exception it becomes the cause; when the call returned a failing state
        // without throwing, the exception has no cause.
        throw exception?.let {
            DownloadServiceConnection.DownloadException(
                "Unable to check permission or lock the device for DRM usage !",
                it,
                if (lockState == LockState.MAX_DEVICE_ERROR)
                    MAX_LOCK_ERROR
                else
                    DEVICE_NOT_AUTHORIZED
            )
        } ?: DownloadServiceConnection.DownloadException(
            "Unable to check permission or lock the device for DRM usage !",
            if (lockState == LockState.MAX_DEVICE_ERROR) MAX_LOCK_ERROR else DEVICE_NOT_AUTHORIZED
        )
}

/**
 * Shows the dialog at once, then runs the suspending check in a Main-dispatched coroutine.
 * Exceptions from the check reach the handler, which calls onError with a null LockState and the
 * exception. The dialog is never dismissed on failure, so onError must handle it.
 */
fun displayDialogWhileLocking(
    context: Context,
    elvaviaServices: ElvaviaServices,
    onSuccess: (SweetAlertDialog) -> Unit,
    onError: (SweetAlertDialog, hasException: Boolean, LockState?, e: Throwable?) -> Unit,
    shouldDismissDialogAutomatically: Boolean = true
) {
    val dialog = context.createAndShowLoadingDialog()
    val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        if (DownloadService.log.isWarnEnabled) {
            DownloadService.log.warn("Caught an Exception when locking device", exception)
        }
        // Posts onError to the main dispatcher so the callback runs there, like onSuccess.
        GlobalScope.launch(Dispatchers.Main) {
            // The boolean tells whether the exception was classified as a connectivity problem.
            onError(dialog, ActivityController.IssueAnalyzer.isAConnectivityProblem(exception), null, exception)
        }
    }
    CoroutineScope(Dispatchers.Main + exceptionHandler).launch {
        // The check starts no earlier than 1500 ms after the dialog appears.
        delay(1500)
        val result = checkPermissionAndLockDeviceAsync(
            elvaviaServices
        )
        withContext(Dispatchers.Main) {
            // A failing state without an exception reaches onError with hasException=false and
            // that state.
            if (result == LockState.LOCK_OK) {
                // Dismisses only on success and only if the dialog is still showing; onSuccess
                // still receives the dialog either way.
                if (shouldDismissDialogAutomatically && dialog.isShowing)
                    dialog.dismiss()
                onSuccess(dialog)
            } else
                onError(dialog, false, result, null)
        }
    }
}

/**
 * Blocks the calling thread until every server call finishes. Exceptions inside the coroutine are
 * captured and rethrown afterwards. A null response at any step returns GENERIC_ERROR.
 */
@Throws(WebServiceClient.CallException::class, IOException::class, JsonParseException::class, JsonMappingException::class)
fun checkPermissionAndLockDevice(
    elvaviaServices: ElvaviaServices
): LockState {
    if (DownloadService.log.isDebugEnabled) DownloadService.log.debug("PermissionAndLockDevice has been called")
    var exception: Exception? = null
    var isAuthorized = LockState.GENERIC_ERROR

    /**
     * Put the call to unlockDevice with the given list in a lazy async
     * @param elvaviaServices the services to perform the call
     * @param deviceIdToUnlock the list of id of the devices we want to unlock
     * @return a deferred containing the response to the web service call
     */
    fun getUnlockResponse(
        elvaviaServices: ElvaviaServices,
        deviceIdToUnlock: List<String>
    ) = GlobalScope.async(
        Dispatchers.IO,
        CoroutineStart.LAZY
    ) { elvaviaServices.unlockDevice(deviceIdToUnlock) }

    runBlocking(Dispatchers.Default) {
        try {
            if (DownloadService.log.isDebugEnabled) DownloadService.log.debug("PermissionAndLockDevice - Launch !")
            // checkDevice starts eagerly. lockDevice is LAZY, so it is sent only on the paths that
            // await it.
            val checkDeviceResponse = GlobalScope.async(Dispatchers.IO) { elvaviaServices.checkDevice() }
            val lockDeviceResponse = GlobalScope.async(Dispatchers.IO, CoroutineStart.LAZY) { elvaviaServices.lockDevice() }
            // A null status leaves isAuthorized at GENERIC_ERROR.
            val deviceStatus = checkDeviceResponse.await()
                ?: return@runBlocking
            if (deviceStatus.downloadAuthorized) {
                isAuthorized = LockState.LOCK_OK
                return@runBlocking
            }
            // A free slot means this device can be locked without unlocking any other.
            if (deviceStatus.nbDeviceAvailable > 0) {
                val lockResponse = lockDeviceResponse.await()
                    ?: return@runBlocking
                isAuthorized = if (lockResponse.lockDevice) LockState.LOCK_OK else LockState.GENERIC_ERROR
                return@runBlocking
            }
            // countLockedUnUlockableDevices counts every locked device and
            // countLockedAndUnlockableDevices the unlockable ones among them.
            // countLockedAndLockableDevices is therefore the number of locked devices that cannot
            // be unlocked.
            val listOfLockedDeviceStatus = deviceStatus.devices?.filter { it.locked }
            val listOfUnlockedDeviceStatus = listOfLockedDeviceStatus?.filter { it.unlockable }
            val countLockedUnUlockableDevices = (listOfLockedDeviceStatus?.size ?: 0)
            val countLockedAndUnlockableDevices = (listOfUnlockedDeviceStatus?.size ?: 0)
            val countLockedAndLockableDevices = countLockedUnUlockableDevices - countLockedAndUnlockableDevices
            // Falls back to 3 when the configuration or its maxLockDevice is absent.
            val maxDeviceNumber = EpresseApplication.getConfiguration()?.lockDeviceConfig?.maxLockDevice ?: 3
            // When the locked devices that cannot be unlocked already fill the limit, unlocking
            // cannot free a slot.
            if (countLockedAndLockableDevices >= maxDeviceNumber) {
                isAuthorized = LockState.MAX_DEVICE_ERROR
                return@runBlocking
            }
            // Sorted by unlockableDate, dropLast keeps the leading entries for unlocking. For
            // example, with max 3, 1 fixed device and 4 unlockable ones, dropLast(3-1-1=1) unlocks
            // 3 devices and leaves 2 locked, which frees one slot. coerceAtLeast(0) keeps the
            // dropLast argument non-negative. A null devices list gives GENERIC_ERROR.
            val deviceToUnlock = listOfUnlockedDeviceStatus?.sortedBy { it.unlockableDate }
                ?.dropLast((maxDeviceNumber - 1 - countLockedAndLockableDevices).coerceAtLeast(0)) ?: return@runBlocking
            val deviceIdToUnlock = deviceToUnlock.map { it.deviceId }
            if (DownloadService.log.isDebugEnabled) DownloadService.log.debug("We'll unlock the device with ids=$deviceIdToUnlock to make room for this device")
            // The call is LAZY and only goes out when awaited on the next step.
            val unlockDeviceResponse = getUnlockResponse(
                elvaviaServices,
                deviceIdToUnlock
            )
            val unlockResponse = unlockDeviceResponse.await()
                ?: return@runBlocking
            // When the unlock fails, no lock is attempted and the result stays GENERIC_ERROR.
            if (!unlockResponse.isSuccessful)
                return@runBlocking
            // Awaiting the lazy lock only now sends it after a successful unlock, which keeps the
            // unlock-then-lock order.
            val lockResponse = lockDeviceResponse.await()
                ?: return@runBlocking
            isAuthorized = if (lockResponse.lockDevice) LockState.LOCK_OK else LockState.GENERIC_ERROR
        } catch (e: Exception) {
            exception = e
        }
        if (DownloadService.log.isDebugEnabled) DownloadService.log.debug("PermissionAndLockDevice - Coroutine ends !")
    }
    // The captured exception takes precedence over any state set before the failure.
    exception?.let { throw it }
    return isAuthorized
}

/**
 * Follows the same decision steps as checkPermissionAndLockDevice, with sequential calls on the IO
 * dispatcher. Null responses return GENERIC_ERROR explicitly. Exceptions propagate to the caller,
 * which in displayDialogWhileLocking is the CoroutineExceptionHandler.
 */
@Throws(WebServiceClient.CallException::class, IOException::class, JsonParseException::class, JsonMappingException::class)
suspend fun checkPermissionAndLockDeviceAsync(
    elvaviaServices: ElvaviaServices
): LockState {
    return withContext(Dispatchers.IO) {
        val deviceStatus = elvaviaServices.checkDevice()
            ?: return@withContext LockState.GENERIC_ERROR
        if (deviceStatus.downloadAuthorized) {
            return@withContext LockState.LOCK_OK
        }
        if (deviceStatus.nbDeviceAvailable > 0) {
            val lockResponse = lockDeviceAsync(
                elvaviaServices
            )
            // A null lock response counts as a failure, the same as lockDevice being false.
            return@withContext if (lockResponse != null && lockResponse.lockDevice) LockState.LOCK_OK else LockState.GENERIC_ERROR
        }
        val listOfLockedDeviceStatus = deviceStatus.devices?.filter { it.locked }
        val listOfUnlockedDeviceStatus = listOfLockedDeviceStatus?.filter { it.unlockable }
        val countLockedUnUlockableDevices = (listOfLockedDeviceStatus?.size ?: 0)
        val countLockedAndUnlockableDevices = (listOfUnlockedDeviceStatus?.size ?: 0)
        val countLockedAndLockableDevices = countLockedUnUlockableDevices - countLockedAndUnlockableDevices
        val maxDeviceNumber = EpresseApplication.getConfiguration()?.lockDeviceConfig?.maxLockDevice ?: 3
        if (countLockedAndLockableDevices >= maxDeviceNumber) {
            return@withContext LockState.MAX_DEVICE_ERROR
        }
        // A null devices list gives GENERIC_ERROR, and so does a failed or null unlock response
        // below.
        val deviceToUnlock =
            listOfUnlockedDeviceStatus?.sortedBy { it.unlockableDate }
                ?.dropLast((maxDeviceNumber - 1 - countLockedAndLockableDevices).coerceAtLeast(0))
                ?: return@withContext LockState.GENERIC_ERROR
        val deviceIdToUnlock = deviceToUnlock.map { it.deviceId }
        if (DownloadService.log.isDebugEnabled) DownloadService.log.debug("We'll unlock the device with ids=$deviceIdToUnlock to make room for this device")
        val unlockDeviceResponse = getUnlockResponseAsync(
            elvaviaServices,
            deviceIdToUnlock
        )
        if (unlockDeviceResponse == null || !unlockDeviceResponse.isSuccessful) {
            return@withContext LockState.GENERIC_ERROR
        }
        // The lock request is sent only after the unlock succeeded.
        val lockResponse = lockDeviceAsync(
            elvaviaServices
        )
        return@withContext if (lockResponse != null && lockResponse.lockDevice) LockState.LOCK_OK else LockState.GENERIC_ERROR
    }
}

/**
 * Display a loading dialog with the activity of the given EpresseFragment, then check if the current device may use
 * DRM functionality with this user and "lock" the device (association between the device and your user).
 * Nothing is done if the activity is missing or finishing.
 *
 * onSuccess and onError will be called with the Main Thread, and will get called only if a dialog has been displayed.
 * onError is called with 4 parameters : the dialog, a boolean that indicates if the thrown exception is a connectivity problem (false if none has been thrown), a LockState (or null if an exception occurred) and an exception if one has been thrown (or else, null).
 * onSuccess is called with one parameter : the displayed Dialog
 *
 * If shouldDismissDialogAutomatically is true (which is the default value), the dialog is dismissed, ONLY IF THIS FUNCTION HAS SUCCEEDED !
 */
fun displayDialogWhileLocking(
    epresseFragment: EpresseFragment,
    elvaviaServices: ElvaviaServices,
    onSuccess: (SweetAlertDialog) -> Unit,
    onError: (SweetAlertDialog, hasException: Boolean, LockState?, e: Throwable?) -> Unit,
    shouldDismissDialogAutomatically: Boolean = true
) {
    // The activity itself serves as the Context, so the dialog belongs to that activity.
    val context = epresseFragment.activity?.let { if (it.isFinishing) null else it } ?: return
    displayDialogWhileLocking(context, elvaviaServices, onSuccess, onError, shouldDismissDialogAutomatically)
}

/**
 * Returns unlockDevice's response, which may be null; callers treat null as failure.
 */
suspend fun getUnlockResponseAsync(
    elvaviaServices: ElvaviaServices,
    deviceIdToUnlock: List<String>
) = withContext(Dispatchers.IO) {
    elvaviaServices.unlockDevice(deviceIdToUnlock)
}

/**
 * Returns lockDevice's response, which may be null; callers treat null or lockDevice=false as
 * failure.
 */
suspend fun lockDeviceAsync(
    elvaviaServices: ElvaviaServices
) = withContext(Dispatchers.IO) {
    elvaviaServices.lockDevice()
}

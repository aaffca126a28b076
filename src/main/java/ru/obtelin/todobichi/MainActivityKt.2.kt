package ru.obtelin.todobichi

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun getScreen(screen: MutableState<String>): String {
    return screen.value;
}

fun setScreen(screen: MutableState<String>, s: String) {
    screen.value = s;
}

private fun getJobs(jobs: MutableState<List<ScanJob>>): List<ScanJob> {
    return jobs.value;
}

private fun setJobs(jobs: MutableState<List<ScanJob>>, list: List<ScanJob>) {
    jobs.value = list;
}

private fun getSelected(selected: MutableState<ScanJob?>): ScanJob? {
    return selected.value;
}

fun setSelected(selected: MutableState<ScanJob?>, job: ScanJob?) {
    selected.value = job;
}

private fun getBusy(busy: MutableState<Boolean>): Boolean {
    return busy.value;
}

fun setBusy(busy: MutableState<Boolean>, z: Boolean) {
    busy.value = z;
}

fun getMessage(message: MutableState<String?>): String? {
    return message.value;
}

fun setMessage(message: MutableState<String?>, s: String?) {
    message.value = s;
}

private fun getCameraUri(cameraUri: MutableState<Uri?>): Uri? {
    return cameraUri.value;
}

private fun setCameraUri(cameraUri: MutableState<Uri?>, uri: Uri?) {
    cameraUri.value = uri;
}

fun refresh(
    scope: CoroutineScope,
    api: AppApi,
    jobs: MutableState<List<ScanJob>>,
    message: MutableState<String?>
) {
    // On failure jobs keep their previous list; only the message changes.
    scope.launch {
        try {
            setJobs(jobs, api.list());
        } catch (e: Exception) {
            // The fixed text is used only when the exception carries no message.
            setMessage(
                message,
                e.message
                    ?: "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0438\u0441\u0442\u043e\u0440\u0438\u044e"
            );
        }
    }
}

// Uploads the image, opens the created job and reloads the history; busy is cleared in any case.
private fun upload(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    api: AppApi,
    context: Context,
    selected: MutableState<ScanJob?>,
    screen: MutableState<String>,
    jobs: MutableState<List<ScanJob>>,
    uri: Uri
) {
    // Set before launching so the busy state and cleared message show at once, not after the
    // coroutine starts.
    setBusy(busy, true);
    setMessage(message, null);
    scope.launch {
        try {
            // If create throws, selected and screen keep their old values.
            setSelected(selected, api.create(context.contentResolver, uri));
            setScreen(screen, "detail");
            // refresh starts its own coroutine and returns at once, so a failed reload never
            // reaches the catch below, and busy is cleared before the history arrives.
            refresh(scope, api, jobs, message);
        } catch (e: Exception) {
            setMessage(
                message,
                e.message
                    ?: "\u041e\u0448\u0438\u0431\u043a\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438"
            );
        } finally {
            setBusy(busy, false);
        }
    }
}

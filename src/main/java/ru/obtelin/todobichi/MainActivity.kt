package ru.obtelin.todobichi

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import java.io.File
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() { override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); setContent { RukovitelyTheme { TodoApp() } } } }

/**
 * Navy, Ink and Teal are internal so other files in the module can reuse them. Pale and Line are
 * private to this file.
 */
internal val Navy = Color(0xFF123E72)
internal val Ink = Color(0xFF173550)
internal val Teal = Color(0xFF158CA1)
private val Pale = Color(0xFFF1F8FA)
private val Line = Color(0xFFDCE9EE)

// The app's Material theme, built from the colours above.
@Composable
fun RukovitelyTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Navy, secondary = Teal, background = Color.White, surface = Color.White, onBackground = Ink,
            onSurface = Ink, onSurfaceVariant = Color(0xFF6E8491), secondaryContainer = Color(0xFFDFEFF3), onSecondaryContainer = Navy,
        ),
        content = content,
    )
}

// The bottom navigation's items in NavigationBar's row: the scan screen and the history.
@Composable
private fun RowScope.NavRow(screen: String, onSelect: (String) -> Unit) {
    // Each Triple is key, glyph and label; an item is selected when the current screen equals its
    // key, and the bar is not shown on the detail screen at all.
    listOf(Triple("scan", "▣", "Сканировать"), Triple("history", "☰", "История")).forEach { (key, glyph, label) ->
        NavigationBarItem(screen == key, { onSelect(key) }, icon = { Text(glyph, fontSize = 20.sp) }, label = { Text(label) })
    }
}

@Composable
fun TodoApp() {
    val context = LocalContext.current
    // remember keeps one AppApi, and with it one OkHttp client and token, across recompositions;
    // it gets the application context, not the activity.
    val api = remember { AppApi(context.applicationContext) }
    val scope = rememberCoroutineScope()
    // Each piece of state exists both as the MutableState object handed to the top-level helpers
    // and as a delegated local read inside the composable; both refer to the same value.
    val screenState = remember { mutableStateOf("scan") }
    var screen by screenState
    val jobsState = remember { mutableStateOf<List<ScanJob>>(emptyList()) }
    val jobs by jobsState
    val selectedState = remember { mutableStateOf<ScanJob?>(null) }
    var selected by selectedState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    // Holds the file the camera writes into between the camera launch and its result; it has to be
    // set before camera.launch.
    var cameraUri by remember { mutableStateOf<Uri?>(null) }

    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) upload(scope, busyState, messageState, api, context, selectedState, screenState, jobsState, uri)
    }
    // TakePicture reports only whether a photo was saved, so the image is read back from
    // cameraUri.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) cameraUri?.let {
            upload(scope, busyState, messageState, api, context, selectedState, screenState, jobsState, it)
        }
    }

    // The effect restarts on every change of screen and reloads the list only on history; refresh
    // launches its own coroutine, so the effect ends at once.
    LaunchedEffect(screen) { if (screen == "history") refresh(scope, api, jobsState, messageState) }
    LaunchedEffect(selected?.id, selected?.status) {
        val job = selected ?: return@LaunchedEffect
        if (job.status != "queued" && job.status != "processing") return@LaunchedEffect
        // Poll the server until the job leaves its current status.
        while (true) {
            // The delay comes before the first request, so a freshly created job is re-read no
            // sooner than 2.5 s later.
            delay(2500)
            try {
                val fresh = api.get(job.id)
                if (fresh.status != job.status) {
                    selected = fresh
                    // Only the terminal statuses reload the history, so the list then shows the
                    // final state.
                    if (fresh.status == "done" || fresh.status == "failed") refresh(scope, api, jobsState, messageState)
                    break
                }
            } catch (e: Exception) {
                // Any error ends the polling and shows the exception's message or a fixed
                // fallback; polling starts again only when the effect's keys change.
                message = e.message ?: "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442"
                break
            }
        }
    }

    // Back always goes to the scan screen, even when the detail was opened from the history list.
    Scaffold(topBar = { AppHeader(screen == "detail") { screen = "scan" } }, bottomBar = {
        if (screen != "detail") NavigationBar(containerColor = Color.White) { NavRow(screen) { screen = it } }
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).background(Color.White)) {
            // All screens share one banner; only upload sets message back to null, so an error
            // stays visible until the next upload.
            message?.let { Surface(Modifier.fillMaxWidth(), color = Color(0xFFFFF0ED)) { Text(it, Modifier.padding(14.dp), color = Navy) } }
            when (screen) {
                "scan" -> ScanScreen(busy, { gallery.launch("image/*") }) {
                    // Each tap creates a new, uniquely named temp file under cacheDir/camera;
                    // getUriForFile throws IllegalArgumentException when no FileProvider with this
                    // authority covers that directory.
                    val dir = File(context.cacheDir, "camera").apply { mkdirs() }
                    val file = File.createTempFile("page-", ".jpg", dir)
                    cameraUri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
                    // The assertion holds because cameraUri was assigned on the previous line.
                    camera.launch(cameraUri!!)
                }
                "history" -> HistoryScreen(jobs, { refresh(scope, api, jobsState, messageState) }) {
                    // selected is set before the switch, so the detail branch finds the job on its
                    // first composition.
                    selected = it
                    screen = "detail"
                }
                "detail" -> selected?.let { job ->
                    DetailScreen(job, { busy = true; scope.launch { try { api.delete(job.id); screen = "history" }
                        catch (e: Exception) { message = e.message ?: "Не удалось удалить страницу" } finally { busy = false } } }, busy) {
                        // The loader is passed as a suspend lambda, so DetailScreen calls it from
                        // its own LaunchedEffect; imageUrl is the server path that request()
                        // appends to the base URL.
                        api.image(job.imageUrl)
                    }
                }
            }
        }
    }
}

/**
 * These setters let the non-composable helpers write the composition's state through the
 * MutableState handles; writing value triggers recomposition of every reader.
 */
fun setScreen(screen: MutableState<String>, name: String) {
    screen.value = name;
}

private fun setJobs(jobs: MutableState<List<ScanJob>>, list: List<ScanJob>) {
    jobs.value = list;
}

fun setSelected(selected: MutableState<ScanJob?>, job: ScanJob?) {
    selected.value = job;
}

fun setBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value;
}

fun setMessage(message: MutableState<String?>, text: String?) {
    message.value = text;
}

fun refresh(
    scope: CoroutineScope,
    api: AppApi,
    jobs: MutableState<List<ScanJob>>,
    message: MutableState<String?>
) {
    // The call launches and returns at once, so callers cannot wait for the new list. A failure
    // keeps the previous list and changes only the message.
    scope.launch {
        try {
            setJobs(jobs, api.list());
        } catch (e: Exception) {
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
    // busy and the cleared message are set before the coroutine starts, so the scan buttons are
    // already disabled when the picker or camera returns.
    setBusy(busy, true);
    setMessage(message, null);
    scope.launch {
        try {
            setSelected(selected, api.create(context.contentResolver, uri));
            setScreen(screen, "detail");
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

// Top bar with an optional back button, the app glyph and the title texts.
@Composable
private fun AppHeader(showBack: Boolean, onBack: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Navy)
            .statusBarsPadding()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showBack) {
            TextButton(onClick = onBack) {
                Text("← Назад", color = Color.White, fontSize = 13.sp)
            }
        }
        Text("\u1832", fontSize = 27.sp, color = Color.White)
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                "ТОДО БИЧИГ", fontSize = 16.sp, color = Color.White,
                fontWeight = FontWeight.Bold, letterSpacing = 2.sp,
            )
            Text("Чтение рукописей", fontSize = 11.sp, color = Color(0xFFC2DDEB))
        }
    }
}

/**
 * Both buttons are disabled while busy, so a second upload cannot start until the running one
 * ends. The 25 MB note matches the limit that AppApi.create enforces while reading the stream.
 */
@Composable
private fun ScanScreen(busy: Boolean, onGallery: () -> Unit, onCamera: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 28.dp),
    ) {
        Text("ЦИФРОВОЙ АРХИВ", color = Teal, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        Spacer(Modifier.height(16.dp))
        Text(
            "История начинается\nсо страницы.",
            color = Ink,
            fontSize = 35.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 42.sp,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            "Сфотографируйте рукопись на Тодо бичиг — распознаем текст и покажем его в трёх представлениях.",
            color = Color(0xFF5B7385),
            fontSize = 15.sp,
            lineHeight = 23.sp,
        )
        Spacer(Modifier.height(30.dp))

        Surface(
            modifier = Modifier.fillMaxWidth().border(1.dp, Line, RoundedCornerShape(18.dp)),
            shape = RoundedCornerShape(18.dp),
            color = Pale,
        ) {
            Column(
                Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    Modifier.size(112.dp).background(Color(0xFFDFEFF3), RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("\u1832\u1823\u1833\u1823", color = Navy, fontSize = 28.sp)
                }
                Spacer(Modifier.height(18.dp))
                Text("Добавьте изображение", color = Ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                Text("Одна страница · до 25 МБ", color = Color(0xFF6E8491), fontSize = 13.sp)
                Spacer(Modifier.height(24.dp))

                Button(
                    onClick = onCamera,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(10.dp),
                ) {
                    Text("Сделать фото", fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(10.dp))
                OutlinedButton(
                    onClick = onGallery,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(10.dp),
                ) {
                    Text("Выбрать из галереи")
                }
                if (busy) {
                    Spacer(Modifier.height(18.dp))
                    CircularProgressIndicator(Modifier.size(25.dp))
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        Text("КАК ЭТО РАБОТАЕТ", color = Teal, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        Spacer(Modifier.height(12.dp))
        Text(
            "01  Загрузите страницу\n02  Дождитесь распознавания\n03  Читайте и копируйте результат",
            color = Ink,
            fontSize = 14.sp,
            lineHeight = 29.sp,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            "Модель может допускать ошибки. Проверяйте текст по оригиналу.",
            color = Color(0xFF7A8E9A),
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}

/**
 * The screen keeps no state of its own: it draws the list passed in, shows a placeholder card when
 * that list is empty, and reports taps and refreshes through callbacks.
 */
@Composable
private fun HistoryScreen(jobs: List<ScanJob>, onRefresh: () -> Unit, onOpen: (ScanJob) -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text("Мои страницы", color = Ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = onRefresh) { Text("Обновить", color = Navy, fontWeight = FontWeight.Bold) }
        }
        Text("История этого устройства", color = Color(0xFF657B8A), fontSize = 13.sp)
        Spacer(Modifier.height(22.dp))
        if (jobs.isEmpty()) Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), Pale) {
            Text("Здесь будут задачи после первого сохранения распознавания.", color = Color(0xFF657B8A), modifier = Modifier.padding(20.dp))
        }
        jobs.forEach { job ->
            Surface(onClick = { onOpen(job) }, modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp).border(1.dp, Line, RoundedCornerShape(12.dp)), shape = RoundedCornerShape(12.dp), color = Color.White) {
                Row(Modifier.padding(17.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(52.dp).background(Pale, RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) { Text("▧", color = Navy, fontSize = 24.sp) }
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(job.filename, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, color = Ink, maxLines = 1)
                        Spacer(Modifier.height(4.dp))
                        // Each row's second line joins the formatted creation time and the status
                        // label.
                        Text("${date(job.createdAt)} · ${status(job.status)}", color = Color(0xFF708593), fontSize = 12.sp)
                    }
                    Text("›", color = Teal, fontSize = 25.sp)
                }
            }
        }
    }
}

/**
 * Every status other than the three listed, failed included, maps to the error label.
 */
private fun status(value: String) = when (value) {
    "done" -> "Готово"
    "queued" -> "В очереди"
    "processing" -> "Распознаётся"
    else -> "Ошибка"
}

// Falls back to the raw date part when the timestamp can't be parsed
private fun date(value: String) = runCatching {
    // OffsetDateTime.parse needs an ISO-8601 timestamp with an offset; the time is shown in that
    // offset, not converted to the device zone, and any other text falls back to its first ten
    // characters.
    OffsetDateTime.parse(value).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
}.getOrDefault(value.take(10))

@Composable
private fun DetailScreen(job: ScanJob, onDelete: () -> Unit, deleting: Boolean, onImage: suspend () -> ByteArray) {
    // The tab and the preview are keyed on job.id, so they reset when another job opens but
    // survive when polling swaps in a newer copy of the same job.
    val tabState = remember(job.id) { mutableStateOf(0) }
    var tab by tabState
    var preview by remember(job.id) { mutableStateOf<Bitmap?>(null) }
    val context = LocalContext.current
    // Downsample the page image so that neither side exceeds 1600 px.
    LaunchedEffect(job.id) { runCatching { val bytes = onImage(); val bounds=BitmapFactory.Options().apply { inJustDecodeBounds=true }; BitmapFactory.decodeByteArray(bytes,0,bytes.size,bounds); var sample=1; while (bounds.outWidth/sample>1600 || bounds.outHeight/sample>1600) sample*=2; val options=BitmapFactory.Options().apply { inSampleSize=sample }; preview=BitmapFactory.decodeByteArray(bytes,0,bytes.size,options) } }
    // Tab index i picks label i and key i in the result's full_text object; a missing result,
    // full_text or key gives an empty string, which leads to the no-text message.
    val labels = listOf("Тодо", "Латиница", "Кириллица"); val keys = listOf("todo", "latin", "kalmyk"); val full = job.result?.optJSONObject("full_text"); val text = full?.optString(keys[tab]).orEmpty()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp)) {
        Text("СТРАНИЦА РУКОПИСИ", color = Teal, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        Spacer(Modifier.height(9.dp)); Text(job.filename, color=Ink,fontSize=26.sp,fontWeight=FontWeight.Bold,maxLines=2); Text("${date(job.createdAt)} · ${status(job.status)}",color=Color(0xFF6E8391),fontSize=12.sp)
        Spacer(Modifier.height(20.dp)); Surface(Modifier.fillMaxWidth().height(210.dp),RoundedCornerShape(12.dp),Pale){ Box(contentAlignment=Alignment.Center){ preview?.let{ Image(it.asImageBitmap(),"Исходное изображение рукописи",Modifier.fillMaxSize(),contentScale=ContentScale.Fit)} ?: Text("Изображение страницы",color=Color(0xFF6A8495))}}
        Spacer(Modifier.height(24.dp));
        // Any other status shows nothing in this section but still gets the delete button below.
        when(job.status){
            "failed" -> Text(job.error ?: "Не удалось обработать изображение",color=Color(0xFF9E3C30))
            "done" -> { Text("Результат распознавания",color=Ink,fontSize=20.sp,fontWeight=FontWeight.Bold); Spacer(Modifier.height(14.dp)); TabRow(tab){ labels.forEachIndexed{i,label->Tab(tab==i,{tab=i},text={ Text(label) })}}; Spacer(Modifier.height(15.dp))
                // Tab 0 goes to the WebView renderer for vertical script, and the other two tabs
                // show plain horizontal text in a card.
                if(text.isBlank()) Text("Текст на странице не обнаружен",color=Color(0xFF6B8290)) else if(tab==0) TodoText(text) else Surface(Modifier.fillMaxWidth(),RoundedCornerShape(10.dp),Pale){ Text(text,Modifier.padding(20.dp),color=Ink,fontSize=17.sp,lineHeight=27.sp) }
                // The buttons act on the text of the selected tab only.
                if(text.isNotBlank()) { Spacer(Modifier.height(16.dp)); Row(horizontalArrangement=Arrangement.spacedBy(8.dp)){ OutlinedButton({switchLabel(context,labels,text) {tab=it}}){ Text("Л↔К")}; OutlinedButton({copyToClipboard(context,labels,text,tabState)}){Text("Копировать")}; OutlinedButton({context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,text),"Поделиться текстом"))}){Text("Поделиться")} } }
                Spacer(Modifier.height(14.dp)); Text("Кириллица и латиница — транслитерация. Это не перевод на русский. Сверяйте распознавание с оригиналом.",color=Color(0xFF758B98),fontSize=12.sp,lineHeight=18.sp) }
            "queued","processing" -> Row(verticalAlignment=Alignment.CenterVertically){ CircularProgressIndicator(Modifier.size(25.dp)); Spacer(Modifier.width(15.dp)); Text(if(job.status=="queued") "Ожидает обработки…" else "Распознаём рукопись…",color=Ink) }
        }
        // Delete is offered only once the job has left queued and processing; deleting comes from
        // the shared busy flag, so the button is disabled during the request.
        if (job.status != "queued" && job.status != "processing") { Spacer(Modifier.height(25.dp)); HorizontalDivider(color=Line); TextButton(onDelete,enabled=!deleting){ Text("Удалить страницу",color=Color(0xFF9E3C30)) } }
    }
}

private fun switchLabel(context: Context, labels: List<String>, text: String, select: (Int) -> Unit) {
    // The default is the Cyrillic tab, or 2 if that label is missing. Text containing a Cyrillic
    // letter switches the choice to Latin, so the button leads from the Cyrillic tab to Latin, and
    // from text without Cyrillic letters to Cyrillic.
    var next = labels.indices.firstOrNull { labels.getOrNull(it) =="Кириллица"} ?: 2
    val other = if (Regex("[А-Яа-яЁё]").containsMatchIn(text)) "Латиница" else "Кириллица"
    labels.indices.firstOrNull { labels.getOrNull(it) == other }?.let { next = it }
    select(next)
}

private fun copyToClipboard(context: Context, labels: List<String>, text: String, tab: MutableState<Int>) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The clip label is the name of the tab selected at click time, read from tabState.
    clipboard.setPrimaryClip(ClipData.newPlainText(labels[tab.value], text))
}

@Composable
private fun TodoText(text: String) {
    // Escape the text before it is placed into the HTML page
    val safeText = remember(text) { TextUtils.htmlEncode(text) }

    // Vertical Mongolian script rendered in a WebView with the bundled font
    val html = """<!doctype html><html lang="mn"><head><meta name="viewport" content="width=device-width, initial-scale=1"><style>
        @font-face { font-family: Todo; src: url('NotoSansMongolian-Regular.ttf'); }
        body { margin:0; padding:18px; background:#f1f8fa; color:#173550; }
        .text { font: 22px Todo,serif; writing-mode:vertical-lr; white-space:pre-wrap; height:260px; max-width:100%; overflow-x:auto; }
        </style></head><body><div class="text">$safeText</div></body></html>"""

    AndroidView(
        modifier = Modifier.fillMaxWidth().height(305.dp),
        factory = { context ->
            WebView(context).apply { settings.javaScriptEnabled = false }
        },
        update = { view -> view.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null) }
    )
}

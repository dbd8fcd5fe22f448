/*
 * Opens a PDF from a URL by downloading it with FileDownloader and loading the saved file into the
 * PDF view. start launches the screen only for a non-empty URL. onCreate passes the extra to
 * downloadFile, which shows a loading dialog, creates and starts the task, and keeps its id. The
 * listener closes the dialog on completion or error, and onDestroy pauses the task by that id.
 */
package com.evdara

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.filedownloader.util.FileDownloadUtils
import com.evdara.base.BaseActivity
import com.evdara.base.toast
import kotlinx.android.synthetic.main.activity_pdf.*
import java.io.File

class PdfActivity : BaseActivity() {

    /**
     * Id of the started task; zero until downloadFile assigns it.
     */
    private var downloadId = 0

    companion object {
        fun start(context: Context, url: String) {
            if (url.isNotEmpty()) {
                val intent = Intent(context, PdfActivity::class.java)
                intent.putExtra("url", url)
                context.startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf)
        nav_bar.setLeftOnClickListener { finish() }
        val url = intent.getStringExtra("url")
        downloadFile(url ?: "")
    }

    private fun downloadFile(url: String) {
        showLoadingDialog()
        // The downloader is initialised with this context before getImpl is used.
        FileDownloader.setup(this)
        // setPath with true treats this path as a folder, so the file's own location is read back
        // later from the task.
        val path = FileDownloadUtils.getDefaultSaveRootPath() + File.separator + "tmpdir"
        downloadId = FileDownloader.getImpl().create(url).setPath(path, true).setListener(object : FileDownloadListener() {
            // Callbacks with empty bodies need no action; only completed and error change the
            // screen.
            override fun warn(task: BaseDownloadTask) {

            }

            override fun completed(task: BaseDownloadTask) {
                dismissLoadingDialog()
                // targetFilePath gives the saved file's full location, since only the folder was
                // set.
                id_pdf_view.fromFile(File(task.targetFilePath)).load()
            }

            override fun progress(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {

            }

            override fun paused(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {

            }

            override fun pending(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {

            }

            override fun error(task: BaseDownloadTask, e: Throwable) {
                toast("加载失败")
                dismissLoadingDialog()
            }

            override fun connected(task: BaseDownloadTask?, etag: String?, isContinue: Boolean, soFarBytes: Int, totalBytes: Int) {

            }

            override fun retry(task: BaseDownloadTask?, ex: Throwable?, retryingTimes: Int, soFarBytes: Int) {

            }

            override fun blockComplete(task: BaseDownloadTask?) {

            }
        }).start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A download still running stops with the screen, so its listener no longer touches it.
        FileDownloader.getImpl().pause(downloadId)
    }
}

// Stand-in for com.github.barteksc.pdfviewer.PDFView (a PDF renderer): renders nothing; it
// reads the file and shows its name and the page count counted in the PDF's own bytes.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import java.io.File

class PDFView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    fun fromFile(file: File) = Configurator(file)

    inner class Configurator(private val file: File) {
        fun load() {
            val bytes = runCatching { file.readBytes() }.getOrNull()
            text = when {
                bytes == null -> "${file.name}\n无法读取文件"
                !String(bytes, 0, minOf(5, bytes.size), Charsets.ISO_8859_1).startsWith("%PDF-") -> "${file.name}\n不是 PDF 文件"
                else -> "${file.name}\n共 ${Regex("/Type\\s*/Page(?![a-zA-Z])").findAll(String(bytes, Charsets.ISO_8859_1)).count()} 页"
            }
        }
    }
}

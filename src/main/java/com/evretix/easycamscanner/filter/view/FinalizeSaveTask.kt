/*
 * Writes a finished batch into storage and the database, running on an IO thread after every page
 * has been saved as a JPEG. It first moves the raw temp captures into the originals folder, then
 * settles the document name. It then either replaces one page of an existing document in edit
 * mode, or appends all new pages along with links to their originals. It reads and fills fields of
 * the activity, so it must run after onCreate and after filePathList holds one path per page in
 * page order.
 */
package com.evretix.easycamscanner.filter.view

import analytics.AnalyticsTracker
import app.util.DocumentType
import app.util.FileStorage
import com.evretix.easycamscanner.db.Document
import com.evretix.easycamscanner.db.Image
import com.evretix.easycamscanner.db.OriginalImage
import java.io.File
import kotlin.jvm.internal.Ref

internal class FinalizeSaveTask(
    private val activity: BatchFilterActivity,
    private val docNumber: String,
    private val docName: Ref.ObjectRef<String>,
    private val filePathList: ArrayList<String>,
    private val timeStamp: Long
) {
    fun run() {
        // The originals folder must exist before any file is renamed into it.
        activity.fileUtils.createOriginalDirectory()
        // Each temp file keeps its name but moves under base/originalSuffix/, and the new path is
        // added to originalFilePathList in temp-list order, which the linking loop below relies
        // on.
        activity.tempFilePathList.forEach {
            val file = File(it)
            val newFile =
                File(activity.fileUtils.getBaseDirPath() + "/" + FileStorage.originalSuffix + "/" + file.name)
            file.renameTo(newFile)
            activity.originalFilePathList.add(newFile.absolutePath)
        }
        val document = activity.database.getDocumentDao().getDocument(docNumber)
        // A document that does not exist yet counts as 0 pages, so new pages are numbered from 1.
        val currentPagesCount = document?.pageNumber ?: 0
        val existingDocName = document?.docName

        // An existing document keeps its name. Only a new one gets a type-based name, such as PAN
        // 7 for doc number 7, and each type logs its own analytics event.
        if (existingDocName != null) {
            docName.element = existingDocName
        } else {
            val docType = activity.documentType
            // Without a document type the default "New Doc" name is kept
            if (docType != null) {
                docName.element = when (docType) {
                    DocumentType.VOTER_ID -> {
                        AnalyticsTracker.Companion!!.logIdCardEvent(
                            activity.applicationContext,
                            "photo_voter"
                        )
                        "Voter ID $docNumber"
                    }
                    DocumentType.AADHAAR -> {
                        AnalyticsTracker.Companion!!.logIdCardEvent(
                            activity.applicationContext,
                            "photo_aadhaar"
                        )
                        "Aadhaar $docNumber"
                    }
                    DocumentType.PAN -> {
                        AnalyticsTracker.Companion!!.logIdCardEvent(
                            activity.applicationContext,
                            "photo_pan"
                        )
                        "PAN $docNumber"
                    }
                    DocumentType.BUSINESS_CARD -> {
                        AnalyticsTracker.Companion!!.logIdCardEvent(
                            activity.applicationContext,
                            "photo_business_card"
                        )
                        "Business Card $docNumber"
                    }
                    DocumentType.DRIVING_LICENSE -> {
                        AnalyticsTracker.Companion!!.logIdCardEvent(
                            activity.applicationContext,
                            "photo_dl"
                        )
                        "DL $docNumber"
                    }
                }
            }
        }

        // In edit mode, docImage is the page being replaced. Its row keeps its id, document and
        // page number but gets the first new path, and the old file is deleted. Nothing is written
        // if docImage is null.
        if (activity.comingFromEdit) {
            activity.docImage?.let {
                val id = it.id
                val imageDocNumber = it.docNumber
                val filePath = filePathList.first()
                val pageNo = it.pageNo
                val image = Image(id, imageDocNumber, filePath, pageNo)
                activity.database.getImageDao().update(image)
                File(it.filePath).delete()

                // The append branch stores the page count in pageNumber, so this only matches when
                // the last page was edited. Editing page 3 of 3 refreshes the document's path and
                // modified time; editing page 2 of 3 does not.
                if (document != null && document.pageNumber == it.pageNo) {
                    val updatedDoc = Document(
                        docNumber,
                        docName.element,
                        timeStamp,
                        System.currentTimeMillis(),
                        filePathList.first(),
                        it.pageNo
                    )
                    activity.database.getDocumentDao().updateDocument(updatedDoc)
                }
            }
        } else {
            // In append mode, the document row gets the last new path and the new total; 3
            // existing pages plus 2 new ones gives 5.
            val imagePath = filePathList.last()
            val doc = Document(
                docNumber,
                docName.element,
                timeStamp,
                System.currentTimeMillis(),
                imagePath,
                currentPagesCount + filePathList.size
            )
            activity.database.getDocumentDao().insertDocument(doc)
            // New pages continue the numbering, which gives 4 and 5 in that example. Each image's
            // id is read back by its path so that the original at the same index can be linked to
            // it. This requires originalFilePathList and filePathList to list the pages in the
            // same order.
            filePathList.forEachIndexed { index, path ->
                val image = Image(
                    0L,
                    docNumber,
                    path,
                    currentPagesCount + index + 1
                )
                activity.database.getImageDao().insert(image)
                val savedImageId = activity.database.getImageDao().getIdByFilePath(path)
                val originalImageDao = activity.database.getOriginalImageDao()
                val orgImage = OriginalImage(
                    0L,
                    docNumber,
                    activity.originalFilePathList[index],
                    savedImageId
                )
                originalImageDao.insert(orgImage)
            }
        }
    }
}
